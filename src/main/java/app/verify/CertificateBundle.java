/*
 * Serves three unrelated roles chosen by the constructor and recorded in kind, with the four
 * Object fields given a different meaning in each role. With kind 0 it parses a certificate TLV
 * into an issuer key ID, a subject key ID, an encoded public key and a signature. publicKey
 * rebuilds the RSA key from these, and verifySignature checks the certificate against a key from
 * KeyRegistry. With kind 1 it adapts platform ActionMode.Callback calls, wrapping modes and menus
 * and caching those wrappers. With kind 2 it runs tasks on a lazily started HandlerThread, and
 * post, quitIfIdle and runWithTimeout share one lock object.
 */
package app.verify;

import g.ActionMode2;
import g.ActionModeCallback;
import g.ActionModeWrapper;
import app.async.HandlerCallback;
import app.cert.CertificateLoader;
import app.cert.KeyRegistry;
import app.codec.segment.ResponseApdu;
import app.card.CardKeys;
import app.menu.impl.MenuItemImpl;
import app.menu.MenuBuilder;
import app.menu.wrapper.MenuItemWrapper;
import app.menu.wrapper.MenuWrapper;
import app.reader.ui.RequestRunnable;
import app.codec.tlv.TlvNode;
import util.table.Base64Util;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.ArrayMap;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class CertificateBundle implements ActionModeCallback {
    /**
     * kind 0: the 16-byte issuer key ID; kind 1: the wrapped ActionMode.Callback; kind 2: a plain
     * Object used only as the monitor for post and quitIfIdle.
     */
    public Object callback;
    /**
     * kind 0: the signature bytes from tag 0x37; kind 1: an ArrayMap from each framework Menu to
     * its MenuWrapper; kind 2: the HandlerCallback given to the Handler.
     */
    public Object payload;
    /**
     * 0 means certificate, 1 means action-mode adapter, 2 means task thread; toString uses it to
     * pick its output.
     */
    public final int kind;
    /**
     * kind 0: the 16-byte subject key ID; kind 1: the Context handed to every wrapper; kind 2: the
     * HandlerThread, which is null until the first post and again after quitIfIdle.
     */
    public Object context;
    /**
     * kind 0: the encoded public key, the remaining 265 bytes; kind 1: the ArrayList of
     * ActionModeWrapper; kind 2: the Handler bound to the thread's looper.
     */
    public Object items;

    /**
     * Builds the kind 2 task runner; the thread and handler are created later, by the first post.
     */
    public CertificateBundle() {
        kind = 2;
        callback = new Object();
        payload = new HandlerCallback(this);
    }

    @Override
    public boolean onPrepareActionMode(final ActionMode2 mode, final MenuBuilder menu) {
        final ActionModeWrapper wrapper = this.wrapperFor(mode);
        final ArrayMap map = (ArrayMap)this.payload;
        // Reuses the MenuWrapper cached for this menu, so the callback sees the same wrapper
        // object it got earlier; a new one is built and stored only the first time a menu appears.
        Menu menu2 = (Menu) map.getOrDefault(menu, null);
        if (menu2 == null) {
            menu2 = new MenuWrapper((Context)this.context, menu);
            map.put(menu, menu2);
        }
        return ((ActionMode.Callback)this.callback).onPrepareActionMode(wrapper, menu2);
    }
    
    @Override
    public void onDestroyActionMode(final ActionMode2 mode) {
        // Looks up the same wrapper that earlier callbacks for this mode received.
        final ActionModeWrapper wrapper = this.wrapperFor(mode);
        ((ActionMode.Callback)this.callback).onDestroyActionMode(wrapper);
    }
    
    @Override
    public boolean onCreateActionMode(final ActionMode2 mode, final Menu menu) {
        final ActionModeWrapper wrapper = this.wrapperFor(mode);
        final ArrayMap map = (ArrayMap)this.payload;
        Menu menu2 = (Menu) map.getOrDefault(menu, null);
        if (menu2 == null) {
            menu2 = new MenuWrapper((Context)this.context, (MenuBuilder)menu);
            map.put(menu, menu2);
        }
        return ((ActionMode.Callback)this.callback).onCreateActionMode(wrapper, menu2);
    }
    
    @Override
    public boolean onActionItemClicked(final ActionMode2 mode, final MenuItem item) {
        final ActionModeWrapper wrapper = this.wrapperFor(mode);
        // Item wrappers are not cached, so each click gets a fresh MenuItemWrapper.
        final MenuItemWrapper menuItem = new MenuItemWrapper((Context)this.context, (MenuItemImpl)item);
        return ((ActionMode.Callback)this.callback).onActionItemClicked(wrapper, menuItem);
    }

    /**
     * Searches by identity (==) over the wrappers made so far and appends a new wrapper on a miss,
     * so each ActionMode2 maps to one wrapper for the life of this object.
     */
    public ActionModeWrapper wrapperFor(final ActionMode2 mode) {
        final ArrayList list = (ArrayList)this.items;
        for (int size = list.size(), i = 0; i < size; ++i) {
            final ActionModeWrapper existing = (ActionModeWrapper) list.get(i);
            if (existing != null && existing.actionMode == mode) {
                return existing;
            }
        }
        final ActionModeWrapper wrapper = new ActionModeWrapper((Context)this.context, mode);
        list.add(wrapper);
        return wrapper;
    }

    public PublicKey publicKey() {
        PublicKey key = null;
        try {
            // Reads items as a stream of two implicitly tagged DER integers, the exponent first
            // and then the modulus; getPositiveValue treats the modulus as unsigned even when its
            // top bit is set.
            final ASN1InputStream asn1InputStream = new ASN1InputStream((byte[]) this.items);
            final ASN1Integer exponent = ASN1Integer.getInstance((ASN1TaggedObject)asn1InputStream.readObject(), false);
            final ASN1Integer modulus = ASN1Integer.getInstance((ASN1TaggedObject)asn1InputStream.readObject(), false);
            final RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulus.getPositiveValue(), exponent.getValue());
            final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            key = keyFactory.generatePublic(keySpec);
            return key;
        }
        catch (IOException | NoSuchAlgorithmException | InvalidKeySpecException ex) {
            // Any parse or key-building failure yields null, and SignedDataVerifier passes that
            // result straight to initVerify and Cipher.init.
            return key;
        }
    }
    
    public void quitIfIdle() {
        // The check and the teardown run under the same lock as post, so no task can be queued
        // between the hasMessages check and quit.
        synchronized (this.callback) {
            if (!((Handler)this.items).hasMessages(1)) {
                ((HandlerThread)this.context).quit();
                // Clearing both fields makes the next post start a fresh thread and handler.
                this.items = (this.context = null);
            }
        }
    }
    
    public void post(final Runnable callback) {
        synchronized (this.callback) {
            if ((HandlerThread)this.context == null) {
                // Lazily starts the worker thread with priority argument 10, then binds a Handler
                // that uses the shared HandlerCallback to the thread's looper.
                this.context = new HandlerThread("fonts", 10);
                ((HandlerThread)this.context).start();
                this.items = new Handler(((HandlerThread)this.context).getLooper(), (HandlerCallback) this.payload);
            }
            ((Handler)this.items).removeMessages(0);
            final Handler handler = (Handler)this.items;
            handler.sendMessage(handler.obtainMessage(1, callback));
        }
    }

    /**
     * Posts the task to the worker thread and blocks the caller until doRun reads false, then
     * returns whatever the RequestRunnable left in result. The wait is bounded by timeoutMillis:
     * with 500, the first awaitNanos gets 500,000,000 ns, and each wakeup carries the remaining
     * time forward. Interrupts are swallowed and the loop resumes; if time runs out first, the
     * method throws InterruptedException with the message timeout.
     */
    public Object runWithTimeout(Callable task, int timeoutMillis) throws InterruptedException {
        var lock = new java.util.concurrent.locks.ReentrantLock();
        var condition = lock.newCondition();
        var result = new java.util.concurrent.atomic.AtomicReference<Object>();
        var doRun = new java.util.concurrent.atomic.AtomicBoolean(true);

        post(new RequestRunnable(result, task, lock, doRun, condition));
    
        // The lock is taken before doRun is read, and the condition is tied to that same lock,
        // which the runnable also receives.
        lock.lock();
        try {
            // If the task finished quickly, return immediately
            if (!doRun.get()) return (result.get());
    
            // Otherwise, wait up to timeoutMillis for the task to finish
            long remaining = java.util.concurrent.TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
            for (;;) {
                try {
                    remaining = condition.awaitNanos(remaining);
                }
                catch (InterruptedException handled) {
                    // interruption is ignored
                }
                if (!doRun.get()) return (result.get());
                if (remaining <= 0) break;
            }
            // Timed out, throws an exception
            throw new InterruptedException("timeout");
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Checks the certificate itself. The hex of the issuer key ID selects a Base64 key in
     * KeyRegistry.keys, which is decoded, passed through CertificateLoader.decode and parsed as an
     * X.509-encoded RSA key. An unknown ID or an unparsable key returns false, and any failure
     * during verification is rethrown as IOException.
     */
    public boolean verifySignature() throws IOException {
        PublicKey publicKey = null;
        // Looks up the registered key by the issuer key ID
        String keyID = CardKeys.toHex("", (byte[]) callback);
        
        BouncyCastleProvider provider = CertificateLoader.provider;
        HashMap<String, String> registeredKeys = KeyRegistry.keys;
        if (registeredKeys.containsKey(keyID)) {
            // Decodes the registered key
            byte[] encodedKey = CertificateLoader.decode(Base64Util.decode(registeredKeys.get(keyID)));
            var keySpec = new X509EncodedKeySpec(encodedKey);
            try {
                publicKey = KeyFactory.getInstance("RSA").generatePublic(keySpec);
            }
            catch (GeneralSecurityException ex) { }
        }
        if (publicKey == null) return false;
        
        try {
            // Verifies the signature
            var signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(publicKey);
            // The signed content is the issuer key ID, the subject key ID and the encoded public
            // key joined in that order, which are the same 297 bytes the constructor split from
            // tag 0x4e.
            signature.update((byte[]) callback);
            signature.update((byte[]) context);
            signature.update((byte[]) items);

            return signature.verify((byte[]) payload);
        }
        catch (Exception ex) { throw new IOException(ex); }
    }

    public String toString() {
        // Only certificates (kind 0) get a readable dump, with one hex line per non-null field;
        // the other kinds fall back to Object.toString.
        switch (this.kind) {
            case 0:
                StringBuffer sbuf = new StringBuffer("INCertificate:\n");
                if (this.callback != null) { 
                    sbuf.append("  証明者鍵ID: " + CardKeys.toHex("", (byte[]) this.callback) + "\n");
                }
                if (this.context != null) { 
                    sbuf.append("  被証明者鍵ID: " + CardKeys.toHex("", (byte[]) this.context) + "\n");
                }
                if (this.items != null) { 
                    sbuf.append("  公開鍵: " + CardKeys.toHex("", (byte[]) this.items) + "\n");
                }
                if (this.payload != null) { 
                    sbuf.append("  署名データ: " + CardKeys.toHex("", (byte[]) this.payload) + "\n");
                }
                return sbuf.toString();
            default:
                return super.toString();
        }
    }

    public CertificateBundle(Context context, ActionMode.Callback callback) {
        this.kind = 1;
        this.context = context;
        this.callback = callback;
        this.items = new ArrayList();
        this.payload = new ArrayMap();
    }

    /**
     * Parses a certificate. The first TLV is an outer container, and its child TLVs are read until
     * readTlv returns null. Tag 0x4e carries 297 bytes split as 16 + 16 + 265, tag 0x37 carries
     * the signature, and other tags are skipped. A repeated tag overwrites the earlier value, and
     * a missing tag leaves its fields null.
     */
    public CertificateBundle(byte[] data) throws IOException {
        this.kind = 0;
        var root = new ResponseApdu((byte) 0, data, 3).readTlv(); // Reads the outer node that contains all the data
        
        var sub = new ResponseApdu((byte) 0, root.value, 3);
        for (;;) {
            TlvNode node = sub.readTlv();
            if (node == null) break;
            byte[] returnData = node.value;

            int tag = node.tag;
            switch (tag)
            {
                case 0x4e:
                    // Any other length, such as 296, is rejected before the split, so the fixed
                    // offsets below stay inside the array.
                    if (returnData.length != 297)
                        throw new IOException("keyid and key is wrong length: " + returnData.length);
                    
                    this.callback = Arrays.copyOfRange(returnData, 0, 16);
                    this.context = Arrays.copyOfRange(returnData, 16, 32);
                    this.items = Arrays.copyOfRange(returnData, 32, returnData.length);
                    break;
                case 0x37:
                    payload = returnData;
                    break;
                default:
                    // Do nothing if other tags exists
                    break;
            }
        }
    }
}
