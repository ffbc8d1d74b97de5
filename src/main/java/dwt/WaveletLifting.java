package dwt;

/**
 * Lifting implementation of the 9/7 (kind 0, float samples) and the 5/3
 * (any other kind, int samples) wavelet filters.
 */
final public class WaveletLifting {
	/**
	 * 0 selects the 9/7 filter on float arrays. Every other value selects the 5/3 filter on int
	 * arrays, so the Object arguments of both transforms must be arrays of the matching type or
	 * the casts throw ClassCastException.
	 */
	public final int kind;
	
	public WaveletLifting(final int kind) {
		this.kind = kind;
	}
	
	/**
     * The mirroring extension required for the wavelet implementation.
     */
    public final int getExtension() {  
    	// This is the number of mirrored samples needed beyond each border: 4 for 9/7 and 3 for
    	// every other kind.
    	switch(kind) {
    	case 0: return 4;					// w9x7
    	}
    	return 3;	// w5x3
    }
    
    /**
     * Returns true if the wavelet transform is reversible, this means, the
     * forward and inverse transform leads to EXACTLY the same numbers.
     */
   public final boolean isReversible() {
    	switch(kind) {
    	case 0: return false;		// w9x7
    	}
    	return true;		// w5x3
    }
    
    /**
     * Rebuilds the interleaved sequence in _ain, starting at aOffset with the
     * given step, from the low pass subband (w1in) and the high pass subband
     * (w2in, starting at w2Offset). The first output sample comes from the
     * high pass subband.
     */
   public final void inverseTransformHighFirst(final Object w1in, final int lfLen, final Object w2in, final int w2Offset, final int hfLen, final Object _ain, int aOffset, final int step) {
   	// Only the sum of lfLen and hfLen is used. w2 supplies ceil(L/2) samples at the even positions
   	// and w1 supplies floor(L/2) at the odd ones; for example, L = 5 takes three w2 and two w1
   	// samples.
   	final int L = lfLen + hfLen;
   	final int D = step << 1;
    int i, j, k;
    
    switch(kind) {
    case 0:	{					// w9x7
    	final float[] w1 = (float[])w1in;
    	final float[] w2 = (float[])w2in;
    	final float[] _a = (float[])_ain;
    	/////////////////////////////////////////////////////////////////////////////
    	///
    	///	Linear index computation elements.
    	///
    	final int ai = aOffset;				///< Position in destination array (_a)
    	int w1i = 0;						///< position in low band (w1)
    	int w2i = w2Offset;					///< Position in high band (w2)
    	
    	///
    	/// Undo the scaling of both subbands.
    	///
    	if (L != 1) {
        	// This divides the subbands in place, so w1 and w2 hold changed values after the call.
        	// For L = 5 it divides w1[0..1] and w2[w2Offset..+1], and the odd-length line below
        	// divides the third w2 entry.
        	for (i = L >> 1, j = 0, k = 0; k < i; k++) {
        		w1[j]  /= 0.8128931f;
        		w2[w2i] /= 1.2301741f;
        		j++;
        		w2i++;
        	}
        	
        	if (L % 2 == 1) w2[w2i] /= 1.2301741f;
    	}
    	else {
    		// A lone sample is only halved.
    		w2[w2Offset] /= 2.0f;
    	}
    	
    	///
    	///	Odd samples from the low band.
    	///
       	aOffset = ai+step;
        for (w1i = 0, w2i = w2Offset, k = 1; k < L - 1; k += 2)
        {
            // Java evaluates the left operand first, so this adds w2[w2i] and w2[w2i + 1] and
            // leaves w2i advanced by one.
            _a[aOffset] = (w1[w1i] - 0.44350687f * (w2[w2i] + w2[w2i+= 1]));
            aOffset += D;
            w1i++;
        }
        
        // The last odd sample of an even-length signal has only a left neighbour. Mirroring counts
        // that neighbour twice, so 0.88701373 is twice 0.44350687.
        if (L % 2 == 0 && L > 1) _a[aOffset] = (w1[w1i] - 0.88701373f * (w2[w2i]));
		            
        // The first sample has only a right neighbour, so 1.7658222 is twice 0.8829111. This must
        // run after the odd pass because it reads _a[ai+step].
        if (L > 1) _a[ai] = w2[w2Offset] - 1.7658222f * (_a[ai+step]);
        else _a[ai] = w2[w2Offset];
        
        ///
        ///	Even samples from the high band.
        ///
        aOffset = ai+D;
        w2i = w2Offset + 1;

        // The odd samples are already in place, so each even sample can read both of its
        // neighbours.
        for (k = 2; k < L -1; k += 2)
        {
            _a[aOffset] = (w2[w2i] - 0.8829111f * (_a[aOffset-step] + _a[aOffset+step])); 
            aOffset += D;
            w2i++;
        }
        
        if ((L % 2 == 1) && (L > 1)) _a[aOffset] = (w2[w2i] - 1.7658222f * _a[aOffset-step]);

        ///
        ///	Update of the odd samples.
        ///
        aOffset = ai+step;
        for (k = 1; k < L -1; k += 2) 
        {                   
            // Each pass reads neighbours written by the previous pass, so the four passes must
            // keep this order.
            _a[aOffset] -= (_a[aOffset-step] + _a[aOffset+step]) * -0.052980117f;
            aOffset += D;
        }
            
        // The edge coefficients -0.105960235 and -3.1722686 are again the inner ones doubled for
        // the missing neighbour.
        if (L % 2 == 0 && L > 1) _a[aOffset] -= (_a[aOffset-step]) * -0.105960235f;
                   
        if (L > 1) _a[ai] -= _a[ai+step] * -3.1722686f;
        
        ///
    	///	Update of the even samples.
    	///
        aOffset = ai+D;
        for (k = 2; k < L -1; k += 2) 
        {                   
            _a[aOffset] -= (_a[aOffset-step] + _a[aOffset+step]) * -1.5861343f;
            aOffset += D;
        }
            
        if (L % 2 == 1 && L > 1) _a[aOffset] -= (_a[aOffset-step]) * -3.1722686f;
    	} break;

    default:	 {					// w5x3
    	final int[] w1 = (int[])w1in;
    	final int[] w2 = (int[])w2in;
    	final int[] _a = (int[])_ain;
    	final int ai = aOffset;				///< Start of destination array (_a)
    	aOffset += step;					///< Position in destination array (_a)
    	int w1i;							///< position in low band (w1)
    	int w2i;							///< Position in high band (w2)
    	
    	///
    	///	First intertwining step: odd samples.
    	///
        for (w1i = 0, w2i = w2Offset, k = 1; k < L - 1; k += 2)
        {
            // The +2 rounds before the shift, and >> floors negative values; for example, (-5 + 2)
            // >> 2 = -1.
            _a[aOffset] = w1[w1i] - ((w2[w2i] + w2[w2i+= 1] + 2) >> 2);
            w1i++;
            aOffset += D;
        }
        
        // 2*w2[w2i] stands in for the missing right neighbour.
        if (L > 1 && L % 2 == 0) _a[aOffset] = w1[w1i] - ((2*w2[w2i] + 2) >> 2);
        
        // With one neighbour, the mirrored average (2x)>>1 is just x. For L = 1 the lone sample is
        // halved by an arithmetic shift, so -3 >> 1 = -2.
        if (L > 1) _a[ai] = w2[w2Offset] + _a[ai + step];
        else _a[ai] = w2[w2Offset] >> 1;
        
        ///
        ///	Second intertwining step: even samples.
        ///
        for (w2i = w2Offset + 1, aOffset = ai + D, k = 2; k < L -1; k += 2)
        {
            // Both odd neighbours were written by the first loop.
            _a[aOffset] = w2[w2i++] + ((_a[aOffset-step] + _a[aOffset + step]) >> 1);
            aOffset += D;
        }
        
        if (L % 2 == 1 && L > 1) _a[aOffset] = w2[w2i] + _a[aOffset-step];
    	} break;
    }
    }
   
    /**
     * Rebuilds the interleaved sequence in _ain, starting at aOffset with the
     * given step, from the low pass subband (w1in) and the high pass subband
     * (w2in, starting at w2Offset). The first output sample comes from the
     * low pass subband.
     */
   public final void inverseTransformLowFirst(final Object w1in, final int lfLen, final Object w2in, final int w2Offset, final int hfLen, final Object _ain, final int aOffset, final int step) {
   	// This reads w1 and w2 without changing them. Even positions, starting at aOffset, come from
   	// w1 and odd positions come from w2.
   	final int L = lfLen + hfLen;
   	final int D = step << 1;
   	int k;
   	
   	switch(kind) {
   	case 0: {								// w9x7
   		final float[] w1 = (float[])w1in;
   		final float[] w2 = (float[])w2in;
   		final float[] _a = (float[])_ain;
   		
   		///
   		///	Auxiliary indexes.
   		///
   		int w2i;						///< Position in w2.
   		int w1i;						///< Position in w1.
   		int ai;							///< Position in _a.
   		
    	/////////////////////////////////////////////////////////////////////////////
    	///
    	///	Even samples: undo the scaling and the last update step.
    	///
   		if (L > 1) _a[aOffset] = w1[0] / 0.8128931f - w2[w2Offset] * 0.88701373f / 1.2301741f;
   		else _a[aOffset] = w1[0];
   		
        // The loop leaves ai, w1i and w2i at the next even slot for the odd-length tail below.
        for (ai = aOffset + D, w1i = 1, w2i = w2Offset + 1, k = 2; k < L - 1; k += 2, ai += D, w1i++, w2i++)
        {
            _a[ai] = w1[w1i] / 0.8128931f - (w2[w2i - 1] + w2[w2i]) * 0.44350687f / 1.2301741f;
        }
        
        // L > 2 keeps L = 1 out, because its only sample was written above.
        if (L % 2 == 1 && L > 2) _a[ai] = w1[w1i] / 0.8128931f - w2[w2i - 1] * 0.88701373f / 1.2301741f;
        
    	/////////////////////////////////////////////////////////////////////////////
    	///
    	///	Odd samples: undo the scaling and the last prediction step.
    	///
        for (ai = aOffset + step, w2i = w2Offset, k = 1; k < L - 1; k += 2, ai += D, w2i++)
        { 
            // All even samples must be written first, since each odd sample reads both of its
            // neighbours.
            _a[ai] = w2[w2i] / 1.2301741f - (_a[ai - step] + _a[ai + step]) * 0.8829111f;
        }
        
        if (L % 2 == 0) _a[ai] = w2[w2i] / 1.2301741f - _a[ai - step] * 1.7658222f;
        
    	/////////////////////////////////////////////////////////////////////////////
    	///
    	///	Update of the even samples.
    	///
        if (L > 1) _a[aOffset] -= _a[aOffset + step] * -0.105960235f;
        
       	for (ai = aOffset + D, k = 2; k < L - 1; k += 2, ai += D)
       	{
       		_a[ai] -= (_a[ai - step] + _a[ai + step]) * -0.052980117f;
       	}
       	
       	if (L % 2 == 1 && L > 2) _a[ai] -= _a[ai - step] * -0.105960235f;
       	
    	/////////////////////////////////////////////////////////////////////////////
    	///
    	///	Update of the odd samples.
    	///
    	for (ai = aOffset + step, k = 1; k < L - 1; k += 2, ai += D)
       	{
       		_a[ai] -= (_a[ai - step] + _a[ai + step]) * -1.5861343f;
       	}
    	
       	if (L % 2 == 0) _a[ai] -= _a[ai - step] * -3.1722686f;
    	} break;
   	   	
   	default: {								// w5x3
   		final int[] w1 = (int[])w1in;
   		final int[] w2 = (int[])w2in;
   		final int[] _a = (int[])_ain;
   		
   		///
   		///	Auxiliary indexes.
   		///
   		int w2i;						///< Position in w2.
   		int w1i;						///< Position in w1.
   		int ai;							///< Position in _a.
   		
   		///
   		///	Even samples.
   		///
        if (L > 1) _a[aOffset] = w1[0] - ((w2[w2Offset] + 1) >> 1);
        else _a[aOffset] = w1[0];
        
        for (ai = aOffset + D, w1i = 1, w2i = w2Offset + 1, k = 2; k < L - 1; k += 2, ai += D, w1i++, w2i++)
        {
            _a[ai] = w1[w1i] - ((w2[w2i - 1] + w2[w2i] + 2) >> 2);
        }
        
        if (L % 2 == 1 && L > 2) _a[ai] = w1[w1i] - ((2*w2[w2i - 1] + 2) >> 2);

   		///
   		///	Odd samples.
   		///
        for (ai = aOffset + step, w2i = w2Offset, k = 1; k < L - 1; k += 2, ai += D, w2i++)
        {
            _a[ai] = w2[w2i] + ((_a[ai - step] + _a[ai + step]) >> 1);
        }
        
        // The final odd sample of an even length has no right neighbour, and the mirrored average
        // reduces to the left one.
        if (L % 2 == 0 && L > 1) _a[ai] = w2[w2i] + _a[ai - step];
   	} break;
   	}
   }
   
	@Override
	public final String toString() {
		switch(kind) {
    	case 0: return "w9x7 (lifting)";
    	}
    	return "w5x3 (lifting)";
	}
}
