/*
 * Holds Android resource ids as int constants, grouped by resource kind into nested holder
 * classes. The groups are strings, one integer, drawables, view ids, colors and attributes, plus
 * styleable arrays with index constants into them. Every constructor is private, so the constants
 * are reached only through the nested class names. The int fields are compile-time constants, so
 * code compiled against them carries the number itself rather than a reference to the field.
 */
package app.resources;

/**
 * Resource id constants for the Google Play services resources.
 */
public final class ResourceIds {

    /**
     * These are string resource ids. Within this group each value is one more than the one before,
     * in declaration order.
     */
    public static final class StringIds {
        public static final int common_google_play_services_enable_button=2131689578;

        public static final int common_google_play_services_enable_text=2131689579;

        public static final int common_google_play_services_enable_title=2131689580;

        public static final int common_google_play_services_install_button=2131689581;

        public static final int common_google_play_services_install_text=2131689582;

        public static final int common_google_play_services_install_title=2131689583;

        public static final int common_google_play_services_notification_channel_name=2131689584;
        public static final int common_google_play_services_notification_ticker=2131689585;
        public static final int common_google_play_services_unknown_issue=2131689586;
        public static final int common_google_play_services_unsupported_text=2131689587;
        public static final int common_google_play_services_update_button=2131689588;
        public static final int common_google_play_services_update_text=2131689589;
        public static final int common_google_play_services_update_title=2131689590;
        public static final int common_google_play_services_updating_text=2131689591;
        public static final int common_google_play_services_wear_update_text=2131689592;
        public static final int common_open_on_phone=2131689593;
        public static final int common_signin_button_text=2131689594;
        public static final int common_signin_button_text_long=2131689595;

        private StringIds() {
        }
    }

    /**
     * Holds a single integer resource id.
     */
    public static final class IntegerIds {

        public static final int google_play_services_version=2131361802;

        private IntegerIds() {
        }
    }

    /**
     * These are drawable resource ids, declared in increasing value order.
     */
    public static final class DrawableIds {
        public static final int common_full_open_on_phone=2131230845;

        public static final int common_google_signin_btn_icon_dark=2131230846;

        public static final int common_google_signin_btn_icon_dark_focused=2131230847;

        public static final int common_google_signin_btn_icon_dark_normal=2131230848;

        public static final int common_google_signin_btn_icon_dark_normal_background=2131230849;

        public static final int common_google_signin_btn_icon_disabled=2131230850;

        public static final int common_google_signin_btn_icon_light=2131230851;

        public static final int common_google_signin_btn_icon_light_focused=2131230852;

        public static final int common_google_signin_btn_icon_light_normal=2131230853;

        public static final int common_google_signin_btn_icon_light_normal_background=2131230854;

        public static final int common_google_signin_btn_text_dark=2131230855;

        public static final int common_google_signin_btn_text_dark_focused=2131230856;

        public static final int common_google_signin_btn_text_dark_normal=2131230857;

        public static final int common_google_signin_btn_text_dark_normal_background=2131230858;

        public static final int common_google_signin_btn_text_disabled=2131230859;

        public static final int common_google_signin_btn_text_light=2131230860;

        public static final int common_google_signin_btn_text_light_focused=2131230861;

        public static final int common_google_signin_btn_text_light_normal=2131230862;

        public static final int common_google_signin_btn_text_light_normal_background=2131230863;

        /**
         * The googleg_ entries jump from 2131230863 to 2131230887, so drawable ids do not form one
         * continuous run.
         */
        public static final int googleg_disabled_color_18=2131230887;

        public static final int googleg_standard_color_18=2131230888;

        private DrawableIds() {
        }
    }

    /**
     * View id constants increase with declaration order but are not consecutive. For example,
     * adjust_width is 2131296289 and auto is 2131296297.
     */
    public static final class ViewIds {
        public static final int adjust_height=2131296288;

        public static final int adjust_width=2131296289;

        public static final int auto=2131296297;

        public static final int center=2131296314;

        public static final int dark=2131296332;

        public static final int icon_only=2131296421;

        public static final int light=2131296445;

        public static final int none=2131296474;

        public static final int normal=2131296475;

        public static final int radio=2131296510;

        public static final int standard=2131296556;

        public static final int text=2131296569;

        public static final int text2=2131296570;

        public static final int toolbar=2131296591;

        public static final int wide=2131296620;

        public static final int wrap_content=2131296623;

        private ViewIds() {
        }
    }
    /**
     * Each array lists the attribute ids for one styled view. The matching Name_attribute
     * constants are positions in that array, not resource ids.
     */
    public static final class Styleable {

        /**
         * The elements equal AttrIds.circleCrop, imageAspectRatio and imageAspectRatioAdjust, in
         * that order. For example, LoadingImageView_imageAspectRatio=1 selects 2130968831, the
         * imageAspectRatio id.
         */
        public static final int[] LoadingImageView= {
                2130968699, 2130968831, 2130968832
        };

        /**
         * The elements equal AttrIds.buttonSize, colorScheme and scopeUris, matching the
         * SignInButton_ indexes 0 to 2. Reordering the array without changing those indexes would
         * pair each index with the wrong attribute.
         */
        public static final int[] SignInButton= {
                2130968662, 2130968722, 2130968972
        };

        /**
         * Used as index in {@link #LoadingImageView}.
         */
        public static final int LoadingImageView_circleCrop=0;

        /**
         * Used as index in {@link #LoadingImageView}.
         */
        public static final int LoadingImageView_imageAspectRatio=1;

        /**
         * Used as index in {@link #LoadingImageView}.
         */
        public static final int LoadingImageView_imageAspectRatioAdjust=2;

        /**
         * Used as index in {@link #SignInButton}.
         */
        public static final int SignInButton_buttonSize=0;

        /**
         * Used as index in {@link #SignInButton}.
         */
        public static final int SignInButton_colorScheme=1;

        /**
         * Used as index in {@link #SignInButton}.
         */
        public static final int SignInButton_scopeUris=2;

        private Styleable() {
        }
    }

    /**
     * Attribute resource ids.
     */
    public static final class AttrIds {

        /**
         * These are the attribute ids that appear in the Styleable arrays. The arrays repeat the
         * numbers instead of referring to these fields, so a value changed here must be changed
         * there too.
         */
        public static final int buttonSize=2130968662;

        public static final int circleCrop=2130968699;

        public static final int colorScheme=2130968722;

        public static final int imageAspectRatio=2130968831;

        public static final int imageAspectRatioAdjust=2130968832;

        public static final int scopeUris=2130968972;

        private AttrIds() {
        }
    }
    /**
     * These are color resource ids, consecutive from common_google_signin_btn_text_dark through
     * common_google_signin_btn_tint.
     */
    public static final class ColorIds {

        public static final int common_google_signin_btn_text_dark=2131099722;

        public static final int common_google_signin_btn_text_dark_default=2131099723;

        public static final int common_google_signin_btn_text_dark_disabled=2131099724;

        public static final int common_google_signin_btn_text_dark_focused=2131099725;

        public static final int common_google_signin_btn_text_dark_pressed=2131099726;

        public static final int common_google_signin_btn_text_light=2131099727;

        public static final int common_google_signin_btn_text_light_default=2131099728;

        public static final int common_google_signin_btn_text_light_disabled=2131099729;

        public static final int common_google_signin_btn_text_light_focused=2131099730;

        public static final int common_google_signin_btn_text_light_pressed=2131099731;

        public static final int common_google_signin_btn_tint=2131099732;

        private ColorIds() {
        }
    }

    /**
     * The outer class has no members of its own apart from this constructor, so only its nested
     * classes are used.
     */
    private ResourceIds() {
    }

}
