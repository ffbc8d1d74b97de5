/*
 * Binary tree node with left and right children, a leaf marker, an int value and a canBeFill flag.
 */
package tiff;

public final class TreeNode {
    public boolean leaf;
    public boolean canBeFill;
    public int value;
    public TreeNode left, right;

    @Override
    public final String toString() {
        return "[leaf=" + leaf + ", value=" + value + ", canBeFill=" + canBeFill + "]";
    }
}
