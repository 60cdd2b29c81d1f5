// Stand-in for BGABanner's BGALocalImageSize (cn.bingoogolapple:bga-banner, not served): the decode bounds of local banner images (not used by the stand-in banner).
package cn.bingoogolapple.bgabanner;

public class BGALocalImageSize {
    public BGALocalImageSize(int maxWidth, int maxHeight, float minWidth, float minHeight) {
    }
}
