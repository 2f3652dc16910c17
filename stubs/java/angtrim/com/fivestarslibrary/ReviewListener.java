// Stand-in for the FiveStarsDialog library's ReviewListener: told of every rating given.
package angtrim.com.fivestarslibrary;

public interface ReviewListener {
    void onReview(int stars);
}
