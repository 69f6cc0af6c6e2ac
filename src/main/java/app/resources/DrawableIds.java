/*
 * Holds named integer ids for drawable resources as compile-time constants, so code can refer to
 * an image or animation by a stable name instead of a raw number. There are no methods and no
 * state beyond these fields, so callers only read them. The values rise strictly in the order
 * listed, so no two names share an id. They fall into consecutive runs separated by gaps.
 */
package app.resources;

/**
 * Declared abstract so it cannot be created with new; it serves only as a namespace for the static
 * fields. Each field is a static final int set from a literal, so javac copies the value into
 * every class that reads it. A changed number here therefore reaches callers only after they are
 * recompiled.
 */
public abstract class DrawableIds {
    /**
     * Start of the longest unbroken run: from here through abc_textfield_search_material, each
     * value is one more than the one before. That runs from 2131165229 up to 2131165306, which is
     * 78 ids for 78 names.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131165229;
    public static final int abc_action_bar_item_background_material = 2131165230;
    public static final int abc_btn_borderless_material = 2131165231;
    public static final int abc_btn_check_material = 2131165232;
    public static final int abc_btn_check_material_anim = 2131165233;
    /**
     * The _000 and _015 pair here, like the similar suffixed pairs below, holds two separate ids,
     * 2131165234 and 2131165235. Code that expects one of them will not resolve the other.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 2131165234;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131165235;
    public static final int abc_btn_colored_material = 2131165236;
    public static final int abc_btn_default_mtrl_shape = 2131165237;
    public static final int abc_btn_radio_material = 2131165238;
    public static final int abc_btn_radio_material_anim = 2131165239;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131165240;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131165241;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131165242;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131165243;
    public static final int abc_cab_background_internal_bg = 2131165244;
    public static final int abc_cab_background_top_material = 2131165245;
    public static final int abc_cab_background_top_mtrl_alpha = 2131165246;
    public static final int abc_control_background_material = 2131165247;
    public static final int abc_dialog_material_background = 2131165248;
    public static final int abc_edit_text_material = 2131165249;
    public static final int abc_ic_ab_back_material = 2131165250;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131165251;
    public static final int abc_ic_clear_material = 2131165252;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131165253;
    public static final int abc_ic_go_search_api_material = 2131165254;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131165255;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131165256;
    public static final int abc_ic_menu_overflow_material = 2131165257;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131165258;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131165259;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131165260;
    public static final int abc_ic_search_api_material = 2131165261;
    public static final int abc_ic_voice_search_api_material = 2131165262;
    public static final int abc_item_background_holo_dark = 2131165263;
    public static final int abc_item_background_holo_light = 2131165264;
    public static final int abc_list_divider_material = 2131165265;
    public static final int abc_list_divider_mtrl_alpha = 2131165266;
    public static final int abc_list_focused_holo = 2131165267;
    public static final int abc_list_longpressed_holo = 2131165268;
    public static final int abc_list_pressed_holo_dark = 2131165269;
    public static final int abc_list_pressed_holo_light = 2131165270;
    public static final int abc_list_selector_background_transition_holo_dark = 2131165271;
    public static final int abc_list_selector_background_transition_holo_light = 2131165272;
    public static final int abc_list_selector_disabled_holo_dark = 2131165273;
    public static final int abc_list_selector_disabled_holo_light = 2131165274;
    public static final int abc_list_selector_holo_dark = 2131165275;
    public static final int abc_list_selector_holo_light = 2131165276;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131165277;
    public static final int abc_popup_background_mtrl_mult = 2131165278;
    public static final int abc_ratingbar_indicator_material = 2131165279;
    public static final int abc_ratingbar_material = 2131165280;
    public static final int abc_ratingbar_small_material = 2131165281;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131165282;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131165283;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131165284;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131165285;
    public static final int abc_scrubber_track_mtrl_alpha = 2131165286;
    public static final int abc_seekbar_thumb_material = 2131165287;
    public static final int abc_seekbar_tick_mark_material = 2131165288;
    public static final int abc_seekbar_track_material = 2131165289;
    public static final int abc_spinner_mtrl_am_alpha = 2131165290;
    public static final int abc_spinner_textfield_background_material = 2131165291;
    public static final int abc_star_black_48dp = 2131165292;
    public static final int abc_star_half_black_48dp = 2131165293;
    public static final int abc_switch_thumb_material = 2131165294;
    public static final int abc_switch_track_mtrl_alpha = 2131165295;
    public static final int abc_tab_indicator_material = 2131165296;
    public static final int abc_tab_indicator_mtrl_alpha = 2131165297;
    public static final int abc_text_cursor_material = 2131165298;
    public static final int abc_text_select_handle_left_mtrl = 2131165299;
    public static final int abc_text_select_handle_middle_mtrl = 2131165300;
    public static final int abc_text_select_handle_right_mtrl = 2131165301;
    public static final int abc_textfield_activated_mtrl_alpha = 2131165302;
    public static final int abc_textfield_default_mtrl_alpha = 2131165303;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131165304;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131165305;
    public static final int abc_textfield_search_material = 2131165306;
    /**
     * The previous run ends at 2131165306 and this one starts at 2131165354, so no field here uses
     * the values in between. This run of four is consecutive, from 2131165354 to 2131165357.
     */
    public static final int btn_checkbox_checked_mtrl = 2131165354;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131165355;
    public static final int btn_checkbox_unchecked_mtrl = 2131165356;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131165357;
    /**
     * Next run of four, from 2131165369 to 2131165372, comes after a gap of eleven unused values,
     * 2131165358 through 2131165368.
     */
    public static final int btn_radio_off_mtrl = 2131165369;
    public static final int btn_radio_off_to_on_mtrl_animation = 2131165370;
    public static final int btn_radio_on_mtrl = 2131165371;
    public static final int btn_radio_on_to_off_mtrl_animation = 2131165372;
    /**
     * Stands alone in its run: no field here uses a value from 2131165373 to 2131165776 or from
     * 2131165778 to 2131165782.
     */
    public static final int test_level_drawable = 2131165777;
    /**
     * The last pair is consecutive, 2131165783 and 2131165784, and holds the largest value in the
     * class. A field added after it keeps the ascending order only if its value is above
     * 2131165784.
     */
    public static final int tooltip_frame_dark = 2131165783;
    public static final int tooltip_frame_light = 2131165784;
}
