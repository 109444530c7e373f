/*
 * Holds integer string-resource ids, grouped in StringIds, that SDK code passes to
 * Context.getString. SipConfig reads default_sip_ip from here as the fallback for its stored SIP
 * address. The literal fields are compile-time constants, so the compiler copies their values into
 * every class that reads them. default_sip_ip is instead filled from the app's generated R class
 * at class initialization. A literal value only resolves correctly if it equals the id of that
 * string in the resources packaged with the running build.
 */
package com.synevan.sipsdk;

import me.freecall.callgermany.R;

/**
 * Only holds nested constants; final, so it cannot be subclassed.
 */
public final class ResourceIds {

    /**
     * Each field is the id of one string resource, read through Context.getString as
     * SipConfig.getSipIp does with default_sip_ip.
     */
    public static final class StringIds {
            /**
             * Because these are literal static final ints, changing one here has no effect on
             * already compiled readers until they are recompiled too, and a lookup resolves the
             * wrong string or none if a value drifts from the packaged resources.
             */
            public static final int abc_action_bar_home_description=2131623962;
            public static final int abc_action_bar_up_description=2131623963;
            public static final int abc_action_menu_overflow_description=2131623964;
            public static final int abc_action_mode_done=2131623965;
            public static final int abc_activity_chooser_view_see_all=2131623966;
            public static final int abc_activitychooserview_choose_application=2131623967;
            public static final int abc_capital_off=2131623968;
            public static final int abc_capital_on=2131623969;
            public static final int abc_font_family_body_1_material=2131623970;
            public static final int abc_font_family_body_2_material=2131623971;
            public static final int abc_font_family_button_material=2131623972;
            public static final int abc_font_family_caption_material=2131623973;
            public static final int abc_font_family_display_1_material=2131623974;
            public static final int abc_font_family_display_2_material=2131623975;
            public static final int abc_font_family_display_3_material=2131623976;
            public static final int abc_font_family_display_4_material=2131623977;
            public static final int abc_font_family_headline_material=2131623978;
            public static final int abc_font_family_menu_material=2131623979;
            public static final int abc_font_family_subhead_material=2131623980;
            public static final int abc_font_family_title_material=2131623981;
            public static final int abc_menu_alt_shortcut_label=2131623982;
            public static final int abc_menu_ctrl_shortcut_label=2131623983;
            public static final int abc_menu_delete_shortcut_label=2131623984;
            public static final int abc_menu_enter_shortcut_label=2131623985;
            public static final int abc_menu_function_shortcut_label=2131623986;
            public static final int abc_menu_meta_shortcut_label=2131623987;
            public static final int abc_menu_shift_shortcut_label=2131623988;
            public static final int abc_menu_space_shortcut_label=2131623989;
            public static final int abc_menu_sym_shortcut_label=2131623990;
            public static final int abc_prepend_shortcut_label=2131623991;
            public static final int abc_search_hint=2131623992;
            public static final int abc_searchview_description_clear=2131623993;
            public static final int abc_searchview_description_query=2131623994;
            public static final int abc_searchview_description_search=2131623995;
            public static final int abc_searchview_description_submit=2131623996;
            public static final int abc_searchview_description_voice=2131623997;
            public static final int abc_shareactionprovider_share_with=2131623998;
            public static final int abc_shareactionprovider_share_with_application=2131623999;
            public static final int abc_toolbar_collapse_description=2131624000;
            public static final int app_name=2131624010;
            public static final int search_menu_title=2131624312;
            public static final int status_bar_notification_info_overflow=2131624330;
            // Assigned at class init so it is not inlined as a compile-time constant
            public static final int default_sip_ip;

            static {
                // Runs once, when StringIds is first initialized. Reading default_sip_ip triggers
                // it, since that field is not a constant; reading only the literal fields does
                // not, because their values are already inlined.
                default_sip_ip=R.string.default_sip_ip;
            }

    }

}
