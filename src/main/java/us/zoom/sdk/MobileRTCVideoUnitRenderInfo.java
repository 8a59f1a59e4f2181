/*
 * Adds display options to the percent layout; the constructor sets only the percents, so the flags
 * start false and the ints zero.
 */
package us.zoom.sdk;

public class MobileRTCVideoUnitRenderInfo extends MobileRTCRenderInfo {
    public boolean is_username_visible;
    public boolean is_border_visible;
    public int backgroud_color;
    public boolean is_show_audio_off;
    public int aspect_mode;

    public MobileRTCVideoUnitRenderInfo(int xPercent, int yPercent, int widthPercent, int heightPercent) {
        super(xPercent, yPercent, widthPercent, heightPercent);
    }
}
