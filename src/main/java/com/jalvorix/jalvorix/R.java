package com.jalvorix.jalvorix;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
        /** <p>May be a string value, using <code>&#92;;</code> to escape characters such as
<code>&#92;n</code> or <code>&#92;uxxxx</code> for a unicode character.
         */
        public static final int glowImage=0x7f010002;
        /** <p>May be a string value, using <code>&#92;;</code> to escape characters such as
<code>&#92;n</code> or <code>&#92;uxxxx</code> for a unicode character.
         */
        public static final int iconImage=0x7f010005;
        /** <p>May be a string value, using <code>&#92;;</code> to escape characters such as
<code>&#92;n</code> or <code>&#92;uxxxx</code> for a unicode character.
         */
        public static final int normalImage=0x7f010001;
        /** <p>May be a string value, using <code>&#92;;</code> to escape characters such as
<code>&#92;n</code> or <code>&#92;uxxxx</code> for a unicode character.
         */
        public static final int onClick=0x7f010003;
        /** <p>May be a string value, using <code>&#92;;</code> to escape characters such as
<code>&#92;n</code> or <code>&#92;uxxxx</code> for a unicode character.
         */
        public static final int onFire=0x7f010004;
        /** <p>May be a string value, using <code>&#92;;</code> to escape characters such as
<code>&#92;n</code> or <code>&#92;uxxxx</code> for a unicode character.
         */
        public static final int titleText=0x7f010000;
    }
    public static final class color {
        public static final int black=0x7f070000;
        public static final int blue=0x7f070001;
        public static final int clear=0x7f070002;
        public static final int darkgray=0x7f070003;
        public static final int gray=0x7f070004;
        public static final int green=0x7f070005;
        public static final int lightblue=0x7f070006;
        /**  Highlight color for selected object 
         */
        public static final int objectHighlight=0x7f070007;
        /**  Normal color for object (e.g. toolbar button, text) 
         */
        public static final int objectNormal=0x7f070008;
        public static final int purple=0x7f070009;
        public static final int red=0x7f07000a;
        public static final int segment_select_color=0x7f07000b;
        public static final int toolbar=0x7f07000c;
        public static final int toolbar_button_down=0x7f07000d;
        public static final int toolbar_button_up=0x7f07000e;
        public static final int translucent=0x7f07000f;
        public static final int transparent=0x7f070010;
        public static final int white=0x7f070011;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
    }
    public static final class drawable {
        public static final int accept_glow=0x7f020000;
        public static final int accept_normal=0x7f020001;
        public static final int apply_button=0x7f020002;
        public static final int back_glow=0x7f020003;
        public static final int back_normal=0x7f020004;
        public static final int background_glow=0x7f020005;
        public static final int background_normal=0x7f020006;
        public static final int bg=0x7f020007;
        public static final int blue_gradient_down=0x7f020008;
        public static final int blue_gradient_up=0x7f020009;
        public static final int blur_glow=0x7f02000a;
        public static final int blur_normal=0x7f02000b;
        public static final int brightness_glow=0x7f02000c;
        public static final int brightness_normal=0x7f02000d;
        public static final int brush_map=0x7f02000e;
        public static final int button_help=0x7f02000f;
        public static final int button_help_down=0x7f020010;
        public static final int button_lock_off=0x7f020011;
        public static final int button_lock_on=0x7f020012;
        public static final int button_magnet_off=0x7f020013;
        public static final int button_magnet_on=0x7f020014;
        public static final int button_reload=0x7f020015;
        public static final int button_splash_help=0x7f020016;
        public static final int camera_glow=0x7f020017;
        public static final int camera_normal=0x7f020018;
        public static final int cancel_glow=0x7f020019;
        public static final int cancel_normal=0x7f02001a;
        public static final int check_box_checked=0x7f02001b;
        public static final int check_box_unchecked=0x7f02001c;
        public static final int checkerboard=0x7f02001d;
        public static final int checkerboard_pattern=0x7f02001e;
        public static final int clipboard_glow=0x7f02001f;
        public static final int clipboard_normal=0x7f020020;
        public static final int cross_hair=0x7f020021;
        public static final int dark_button_pattern=0x7f020022;
        public static final int delete_glow=0x7f020023;
        public static final int delete_normal=0x7f020024;
        public static final int drop_shadow=0x7f020025;
        public static final int edit_glow=0x7f020026;
        public static final int edit_normal=0x7f020027;
        public static final int effect_icon_border=0x7f020028;
        public static final int export_glow=0x7f020029;
        public static final int export_normal=0x7f02002a;
        public static final int filter_bec=0x7f02002b;
        public static final int filter_blur=0x7f02002c;
        public static final int filter_effects=0x7f02002d;
        public static final int filter_glow=0x7f02002e;
        public static final int filter_hsi=0x7f02002f;
        public static final int filter_normal=0x7f020030;
        public static final int filter_rgb=0x7f020031;
        public static final int fit_glow=0x7f020032;
        public static final int fit_normal=0x7f020033;
        public static final int flip_h_glow=0x7f020034;
        public static final int flip_h_normal=0x7f020035;
        public static final int flip_v_glow=0x7f020036;
        public static final int flip_v_normal=0x7f020037;
        public static final int foreground_glow=0x7f020038;
        public static final int foreground_normal=0x7f020039;
        public static final int fx0=0x7f02003a;
        public static final int fx1=0x7f02003b;
        public static final int fx10=0x7f02003c;
        public static final int fx11=0x7f02003d;
        public static final int fx12=0x7f02003e;
        public static final int fx13=0x7f02003f;
        public static final int fx14=0x7f020040;
        public static final int fx15=0x7f020041;
        public static final int fx16=0x7f020042;
        public static final int fx17=0x7f020043;
        public static final int fx18=0x7f020044;
        public static final int fx19=0x7f020045;
        public static final int fx2=0x7f020046;
        public static final int fx20=0x7f020047;
        public static final int fx21=0x7f020048;
        public static final int fx22=0x7f020049;
        public static final int fx23=0x7f02004a;
        public static final int fx24=0x7f02004b;
        public static final int fx25=0x7f02004c;
        public static final int fx26=0x7f02004d;
        public static final int fx27=0x7f02004e;
        public static final int fx28=0x7f02004f;
        public static final int fx29=0x7f020050;
        public static final int fx3=0x7f020051;
        public static final int fx30=0x7f020052;
        public static final int fx31=0x7f020053;
        public static final int fx32=0x7f020054;
        public static final int fx33=0x7f020055;
        public static final int fx4=0x7f020056;
        public static final int fx5=0x7f020057;
        public static final int fx6=0x7f020058;
        public static final int fx7=0x7f020059;
        public static final int fx8=0x7f02005a;
        public static final int fx9=0x7f02005b;
        public static final int gradient_horizontal=0x7f02005c;
        public static final int gradient_none=0x7f02005d;
        public static final int gradient_radial=0x7f02005e;
        public static final int gradient_vertical=0x7f02005f;
        public static final int gray_gradient_down=0x7f020060;
        public static final int gray_gradient_up=0x7f020061;
        public static final int green_gradient_down=0x7f020062;
        public static final int green_gradient_up=0x7f020063;
        public static final int grey_gradient=0x7f020064;
        public static final int help_glow=0x7f020065;
        public static final int help_normal=0x7f020066;
        public static final int home_glow=0x7f020067;
        public static final int home_normal=0x7f020068;
        public static final int ic_launcher=0x7f020069;
        public static final int import_gallery=0x7f02006a;
        public static final int import_gradient=0x7f02006b;
        public static final int info_glow=0x7f02006c;
        public static final int info_normal=0x7f02006d;
        public static final int intensity_indicator=0x7f02006e;
        public static final int invert_glow=0x7f02006f;
        public static final int invert_normal=0x7f020070;
        public static final int library_glow=0x7f020071;
        public static final int library_normal=0x7f020072;
        public static final int light_button_pattern=0x7f020073;
        public static final int load_mask_glow=0x7f020074;
        public static final int load_mask_normal=0x7f020075;
        public static final int lock=0x7f020076;
        public static final int lock_button_selector=0x7f020077;
        public static final int magnet_button_selector=0x7f020078;
        public static final int magnet_off=0x7f020079;
        public static final int magnet_on=0x7f02007a;
        public static final int magnify_glow=0x7f02007b;
        public static final int magnify_normal=0x7f02007c;
        public static final int mask_bilinear_gradient=0x7f02007d;
        public static final int mask_brush=0x7f02007e;
        public static final int mask_color=0x7f02007f;
        public static final int mask_ellipse=0x7f020080;
        public static final int mask_eraser=0x7f020081;
        public static final int mask_glow=0x7f020082;
        public static final int mask_icon_border=0x7f020083;
        public static final int mask_lasso=0x7f020084;
        public static final int mask_linear_gradient=0x7f020085;
        public static final int mask_magic=0x7f020086;
        public static final int mask_normal=0x7f020087;
        public static final int mask_pattern_blue=0x7f020088;
        public static final int mask_pattern_checkboard=0x7f020089;
        public static final int mask_pattern_green=0x7f02008a;
        public static final int mask_pattern_red=0x7f02008b;
        public static final int mask_polygon=0x7f02008c;
        public static final int mask_radial_gradient=0x7f02008d;
        public static final int mask_rectangle=0x7f02008e;
        public static final int mask_smart_brush=0x7f02008f;
        public static final int merge_glow=0x7f020090;
        public static final int merge_normal=0x7f020091;
        public static final int negative_mask=0x7f020092;
        public static final int orthogonal_indicator=0x7f020093;
        public static final int panel_drawable=0x7f020094;
        public static final int panel_pattern=0x7f020095;
        public static final int plain_button_down=0x7f020096;
        public static final int plain_button_selector=0x7f020097;
        public static final int plain_button_up=0x7f020098;
        public static final int positive_mask=0x7f020099;
        public static final int rainbow=0x7f02009a;
        public static final int red_gradient_down=0x7f02009b;
        public static final int red_gradient_up=0x7f02009c;
        public static final int redo_glow=0x7f02009d;
        public static final int redo_mask=0x7f02009e;
        public static final int redo_mask_glow=0x7f02009f;
        public static final int redo_normal=0x7f0200a0;
        public static final int redo_transform=0x7f0200a1;
        public static final int redo_transform_glow=0x7f0200a2;
        public static final int reset_glow=0x7f0200a3;
        public static final int reset_normal=0x7f0200a4;
        public static final int rotate_ndicator=0x7f0200a5;
        public static final int save_image=0x7f0200a6;
        public static final int save_mask_as_png=0x7f0200a7;
        public static final int save_mask_glow=0x7f0200a8;
        public static final int save_mask_normal=0x7f0200a9;
        public static final int semi_gray_gradient_down=0x7f0200aa;
        public static final int semi_gray_gradient_up=0x7f0200ab;
        public static final int settings_glow=0x7f0200ac;
        public static final int settings_normal=0x7f0200ad;
        public static final int shape=0x7f0200ae;
        public static final int share_image=0x7f0200af;
        public static final int size_indicator_1=0x7f0200b0;
        public static final int size_indicator_2=0x7f0200b1;
        public static final int splash=0x7f0200b2;
        public static final int splash_button=0x7f0200b3;
        public static final int swap_glow=0x7f0200b4;
        public static final int swap_normal=0x7f0200b5;
        public static final int tab_button=0x7f0200b6;
        public static final int toolbar=0x7f0200b7;
        public static final int toolbar_button=0x7f0200b8;
        public static final int toolbar_button_down=0x7f0200b9;
        public static final int transform_glow=0x7f0200ba;
        public static final int transform_normal=0x7f0200bb;
        public static final int translucent_gradient_down=0x7f0200bc;
        public static final int translucent_gradient_up=0x7f0200bd;
        public static final int undo_glow=0x7f0200be;
        public static final int undo_mask=0x7f0200bf;
        public static final int undo_mask_glow=0x7f0200c0;
        public static final int undo_normal=0x7f0200c1;
        public static final int undo_transform=0x7f0200c2;
        public static final int undo_transform_glow=0x7f0200c3;
        public static final int unlock=0x7f0200c4;
    }
    public static final class id {
        public static final int action_settings=0x7f0a00eb;
        public static final int appCoverText=0x7f0a0008;
        public static final int appCoverWaitBar=0x7f0a0007;
        public static final int aspectLockButton=0x7f0a00d2;
        public static final int backgroundButton=0x7f0a0003;
        public static final int becPanel=0x7f0a0009;
        public static final int bilinearMaskItem=0x7f0a00b7;
        public static final int blendModePreviewRow=0x7f0a00d7;
        public static final int blendModeScrollView=0x7f0a00d6;
        public static final int blend_mode_icon=0x7f0a000e;
        public static final int blend_mode_icon_border=0x7f0a000d;
        public static final int blend_mode_text=0x7f0a000f;
        public static final int brushMaskItem=0x7f0a00b0;
        public static final int brushSizeSeekbar=0x7f0a008d;
        public static final int brushSmoothnessSeekbar=0x7f0a008f;
        public static final int brushStrengthSeekbar=0x7f0a00bb;
        public static final int button1=0x7f0a00c1;
        public static final int colorMaskItem=0x7f0a00af;
        public static final int color_gradient_accept=0x7f0a0013;
        public static final int color_gradient_aspect=0x7f0a001f;
        public static final int color_gradient_aspect_type1=0x7f0a0020;
        public static final int color_gradient_aspect_type2=0x7f0a0021;
        public static final int color_gradient_aspect_type3=0x7f0a0022;
        public static final int color_gradient_aspect_type4=0x7f0a0023;
        public static final int color_gradient_aspect_type5=0x7f0a0024;
        public static final int color_gradient_aspect_type6=0x7f0a0025;
        public static final int color_gradient_aspect_type7=0x7f0a0026;
        public static final int color_gradient_cancel=0x7f0a0019;
        public static final int color_gradient_color1=0x7f0a001d;
        public static final int color_gradient_color2=0x7f0a001e;
        public static final int color_gradient_display=0x7f0a001a;
        public static final int color_gradient_rainbow=0x7f0a001b;
        public static final int color_gradient_saturation=0x7f0a001c;
        public static final int color_gradient_toolbar=0x7f0a0012;
        public static final int color_gradient_type=0x7f0a0014;
        public static final int color_gradient_type_horizontal=0x7f0a0016;
        public static final int color_gradient_type_none=0x7f0a0015;
        public static final int color_gradient_type_radial=0x7f0a0018;
        public static final int color_gradient_type_vertical=0x7f0a0017;
        public static final int color_picker_display=0x7f0a0027;
        public static final int color_picker_rainbow=0x7f0a0028;
        public static final int color_picker_saturation=0x7f0a0029;
        public static final int crop_accept=0x7f0a002b;
        public static final int crop_cancel=0x7f0a002c;
        public static final int crop_draw_view=0x7f0a0030;
        public static final int crop_frame_layout=0x7f0a002d;
        public static final int crop_image_view=0x7f0a002e;
        public static final int crop_scroll_view_container=0x7f0a002f;
        public static final int crop_toolbar=0x7f0a002a;
        public static final int crop_view_aspect=0x7f0a0031;
        public static final int crop_view_aspect_type1=0x7f0a0032;
        public static final int crop_view_aspect_type2=0x7f0a0033;
        public static final int crop_view_aspect_type3=0x7f0a0034;
        public static final int crop_view_aspect_type4=0x7f0a0035;
        public static final int crop_view_aspect_type5=0x7f0a0036;
        public static final int crop_view_aspect_type6=0x7f0a0037;
        public static final int crop_view_aspect_type7=0x7f0a0038;
        public static final int crop_view_aspect_type8=0x7f0a0039;
        public static final int drop_shadow_accept_button=0x7f0a003a;
        public static final int drop_shadow_blur_slider=0x7f0a003f;
        public static final int drop_shadow_opacity_slider=0x7f0a003d;
        public static final int drop_shadow_panel_layout=0x7f0a003c;
        public static final int drop_shadow_toolbar_view=0x7f0a003b;
        public static final int effectSelectorScrollView=0x7f0a0043;
        public static final int effectType0=0x7f0a0046;
        public static final int effectType1=0x7f0a0047;
        public static final int effectType10=0x7f0a0050;
        public static final int effectType11=0x7f0a0051;
        public static final int effectType12=0x7f0a0052;
        public static final int effectType13=0x7f0a0053;
        public static final int effectType14=0x7f0a0054;
        public static final int effectType15=0x7f0a0055;
        public static final int effectType16=0x7f0a0056;
        public static final int effectType17=0x7f0a0057;
        public static final int effectType18=0x7f0a0058;
        public static final int effectType19=0x7f0a0059;
        public static final int effectType2=0x7f0a0048;
        public static final int effectType20=0x7f0a005a;
        public static final int effectType21=0x7f0a005b;
        public static final int effectType22=0x7f0a005c;
        public static final int effectType23=0x7f0a005d;
        public static final int effectType24=0x7f0a005e;
        public static final int effectType25=0x7f0a005f;
        public static final int effectType26=0x7f0a0060;
        public static final int effectType27=0x7f0a0061;
        public static final int effectType28=0x7f0a0062;
        public static final int effectType29=0x7f0a0063;
        public static final int effectType3=0x7f0a0049;
        public static final int effectType30=0x7f0a0064;
        public static final int effectType31=0x7f0a0065;
        public static final int effectType32=0x7f0a0066;
        public static final int effectType33=0x7f0a0067;
        public static final int effectType4=0x7f0a004a;
        public static final int effectType5=0x7f0a004b;
        public static final int effectType6=0x7f0a004c;
        public static final int effectType7=0x7f0a004d;
        public static final int effectType8=0x7f0a004e;
        public static final int effectType9=0x7f0a004f;
        public static final int effect_icon_border=0x7f0a0068;
        public static final int effect_icon_image=0x7f0a0069;
        public static final int effect_list_table=0x7f0a0044;
        public static final int effect_name_label=0x7f0a006a;
        public static final int ellipseMaskItem=0x7f0a00b5;
        public static final int eraserMaskItem=0x7f0a00ad;
        public static final int export_drop_shadow=0x7f0a0071;
        public static final int export_minimal_save_button=0x7f0a006c;
        public static final int export_minimal_share_button=0x7f0a006d;
        public static final int export_panel_view=0x7f0a006b;
        public static final int export_save_button=0x7f0a006e;
        public static final int export_save_mask=0x7f0a0070;
        public static final int export_share_button=0x7f0a006f;
        public static final int featheredMask=0x7f0a00a2;
        public static final int filterBEC=0x7f0a0075;
        public static final int filterBackgroundButton=0x7f0a007c;
        public static final int filterBlur=0x7f0a0079;
        public static final int filterBlurPanel=0x7f0a0010;
        public static final int filterBlurRadiusBar=0x7f0a0011;
        public static final int filterButton1=0x7f0a00cb;
        public static final int filterColor=0x7f0a0076;
        public static final int filterControlPanel=0x7f0a0073;
        public static final int filterEffects=0x7f0a0078;
        public static final int filterEffectsPanel=0x7f0a0042;
        public static final int filterForegroundButton=0x7f0a007b;
        public static final int filterHSI=0x7f0a0077;
        public static final int filterSectionSelector=0x7f0a0074;
        public static final int filterSettingsLayout=0x7f0a007a;
        public static final int filterToolbarResetButton=0x7f0a007d;
        public static final int filterToolbarResetIcon=0x7f0a007e;
        public static final int filterToolbarSettingsButton=0x7f0a007f;
        public static final int filterToolbarSettingsIcon=0x7f0a0080;
        public static final int flip_h_button=0x7f0a00d4;
        public static final int flip_v_button=0x7f0a00d5;
        public static final int foregroundButton=0x7f0a0004;
        public static final int frameLayout1=0x7f0a0005;
        public static final int homeButton1=0x7f0a00c8;
        public static final int hsiPanel=0x7f0a0081;
        public static final int iconBlendColor=0x7f0a00e6;
        public static final int iconBlendColorBurn=0x7f0a00df;
        public static final int iconBlendColorDodge=0x7f0a00de;
        public static final int iconBlendDarken=0x7f0a00dc;
        public static final int iconBlendDifference=0x7f0a00e2;
        public static final int iconBlendExclusion=0x7f0a00e3;
        public static final int iconBlendHardLight=0x7f0a00e1;
        public static final int iconBlendHue=0x7f0a00e4;
        public static final int iconBlendLighten=0x7f0a00dd;
        public static final int iconBlendLuminosity=0x7f0a00e7;
        public static final int iconBlendMultiply=0x7f0a00d9;
        public static final int iconBlendNormal=0x7f0a00d8;
        public static final int iconBlendOverlay=0x7f0a00db;
        public static final int iconBlendPlusDarker=0x7f0a00e8;
        public static final int iconBlendPlusLighter=0x7f0a00e9;
        public static final int iconBlendSaturation=0x7f0a00e5;
        public static final int iconBlendScreen=0x7f0a00da;
        public static final int iconBlendSoftLight=0x7f0a00e0;
        public static final int imageView1=0x7f0a00cc;
        public static final int import_bg_gallery_button=0x7f0a0085;
        public static final int import_bg_gradient_button=0x7f0a0086;
        public static final int import_fg_gallery_button=0x7f0a0087;
        public static final int import_fg_gradient_button=0x7f0a0088;
        public static final int import_panel_view=0x7f0a0084;
        public static final int info_text_view=0x7f0a0089;
        public static final int instructionsWebView=0x7f0a00c2;
        public static final int lassoMaskItem=0x7f0a00b2;
        public static final int lasso_blur_seek_bar=0x7f0a0098;
        public static final int linearMaskItem=0x7f0a00b6;
        public static final int linlay=0x7f0a00ac;
        public static final int magicMaskItem=0x7f0a00ae;
        public static final int magicThresholdSeekbar=0x7f0a009f;
        public static final int maskBlueButton=0x7f0a00a9;
        public static final int maskBlurRadiusBar=0x7f0a008c;
        public static final int maskBlurTransparentView=0x7f0a008a;
        public static final int maskButton1=0x7f0a00ca;
        public static final int maskCheckerBoardButton=0x7f0a00a6;
        public static final int maskColorChooser=0x7f0a00a5;
        public static final int maskGreenButton=0x7f0a00a8;
        public static final int maskList=0x7f0a009b;
        public static final int maskPanel=0x7f0a008b;
        public static final int maskRedButton=0x7f0a00a7;
        public static final int maskSelectorPanel=0x7f0a00a4;
        public static final int maskSelectorScrollView=0x7f0a00ab;
        public static final int maskSelectorTransparentView=0x7f0a00a3;
        public static final int maskToolSettingsLayout=0x7f0a00b9;
        public static final int mask_context_button1=0x7f0a0091;
        public static final int mask_context_button2=0x7f0a0092;
        public static final int mask_context_button3=0x7f0a0093;
        public static final int mask_context_button4=0x7f0a0094;
        public static final int mask_icon_border=0x7f0a0095;
        public static final int mask_icon_image=0x7f0a0096;
        public static final int mask_inside_checkbox=0x7f0a0097;
        public static final int mask_lib_browser_activity=0x7f0a0099;
        public static final int mask_lib_toolbar_view=0x7f0a009a;
        public static final int mask_list_icon=0x7f0a009c;
        public static final int mask_list_text=0x7f0a009d;
        public static final int mask_row_delete=0x7f0a009e;
        public static final int mask_tool_name_label=0x7f0a00aa;
        public static final int masterTransparentView=0x7f0a0072;
        public static final int polygonMaskItem=0x7f0a00b3;
        public static final int radialMaskItem=0x7f0a00b8;
        public static final int rectangleMaskItem=0x7f0a00b4;
        public static final int resolutionCheckBox=0x7f0a00c0;
        public static final int rgbPanel=0x7f0a00bc;
        public static final int seekBarB=0x7f0a000a;
        public static final int seekBarBlue=0x7f0a00bf;
        public static final int seekBarC=0x7f0a000c;
        public static final int seekBarE=0x7f0a000b;
        public static final int seekBarGreen=0x7f0a00be;
        public static final int seekBarH=0x7f0a0082;
        public static final int seekBarRed=0x7f0a00bd;
        public static final int seekBarS=0x7f0a0083;
        public static final int shadow_color_button=0x7f0a0041;
        public static final int shape_feather_seekbar=0x7f0a00ba;
        public static final int show_magnifier_check_box=0x7f0a008e;
        public static final int smartBrushMaskItem=0x7f0a00b1;
        public static final int smoothMask=0x7f0a00a1;
        public static final int snapToEdgeButton=0x7f0a00d3;
        public static final int soft_brush_check_box=0x7f0a0090;
        public static final int solidMask=0x7f0a00a0;
        public static final int splash_help_button=0x7f0a00c3;
        public static final int splash_help_text=0x7f0a00c4;
        public static final int splash_reload_button=0x7f0a00c5;
        public static final int splash_reload_text=0x7f0a00c6;
        public static final int splash_screen_image=0x7f0a00c7;
        public static final int tab_bar=0x7f0a0006;
        public static final int tableRow1=0x7f0a0045;
        public static final int textView=0x7f0a003e;
        public static final int textView1=0x7f0a00cd;
        public static final int textView2=0x7f0a0040;
        public static final int toolbarIconImageView=0x7f0a00ce;
        public static final int toolbarLayout=0x7f0a0002;
        public static final int topFrameLayout=0x7f0a0000;
        public static final int topLinearLayout=0x7f0a0001;
        public static final int transformButton1=0x7f0a00c9;
        public static final int transformSettingsPanel=0x7f0a00d0;
        public static final int transformSettingsTransparentView=0x7f0a00cf;
        public static final int transparencySeekBar=0x7f0a00d1;
        public static final int trnasformToolSettingsLayout=0x7f0a00ea;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int app_cover_view=0x7f030001;
        public static final int bec_filter_settings=0x7f030002;
        public static final int blend_mode_button=0x7f030003;
        public static final int blur_filter_view=0x7f030004;
        public static final int color_gradient_picker=0x7f030005;
        public static final int color_picker_tool=0x7f030006;
        public static final int crop_activity=0x7f030007;
        public static final int drop_shadow_toolbar_view=0x7f030008;
        public static final int drop_shadow_view=0x7f030009;
        public static final int effect_filter_view=0x7f03000a;
        public static final int effect_icon_view=0x7f03000b;
        public static final int export_minimal_view=0x7f03000c;
        public static final int export_view=0x7f03000d;
        public static final int filter_settings_master_layout=0x7f03000e;
        public static final int filter_toolbar_view=0x7f03000f;
        public static final int home_toolbar_view=0x7f030010;
        public static final int hsi_filter_settings=0x7f030011;
        public static final int import_background_view=0x7f030012;
        public static final int import_view=0x7f030013;
        public static final int info_view=0x7f030014;
        public static final int mask_blur_view=0x7f030015;
        public static final int mask_browser_toolbar=0x7f030016;
        public static final int mask_brush_settings=0x7f030017;
        public static final int mask_context_view=0x7f030018;
        public static final int mask_gradient_settings=0x7f030019;
        public static final int mask_icon_view=0x7f03001a;
        public static final int mask_lasso_settings=0x7f03001b;
        public static final int mask_library_browser=0x7f03001c;
        public static final int mask_list_row=0x7f03001d;
        public static final int mask_magic_settings=0x7f03001e;
        public static final int mask_selector_view=0x7f03001f;
        public static final int mask_shape_settings=0x7f030020;
        public static final int mask_smart_brush_settings=0x7f030021;
        public static final int mask_toolbar_view=0x7f030022;
        public static final int rgb_filter_settings=0x7f030023;
        public static final int segment_button_view=0x7f030024;
        public static final int settings_view=0x7f030025;
        public static final int splash_screen_view=0x7f030026;
        public static final int tab_bar_view=0x7f030027;
        public static final int tab_button_view=0x7f030028;
        public static final int toolbar_button_view=0x7f030029;
        public static final int transform_settings_view=0x7f03002a;
        public static final int transform_toolbar_view=0x7f03002b;
    }
    public static final class menu {
        public static final int main=0x7f090000;
    }
    public static final class string {
        /**  Action bar properties 
         */
        public static final int action_settings=0x7f080000;
        public static final int app_name=0x7f080001;
        public static final int background=0x7f080002;
        public static final int blend_mode=0x7f080003;
        public static final int blue=0x7f080004;
        public static final int blur_radius=0x7f080005;
        public static final int brightness=0x7f080006;
        public static final int brush_size=0x7f080007;
        public static final int brush_smoothness=0x7f080008;
        public static final int brush_strength=0x7f080009;
        public static final int color=0x7f08000a;
        public static final int color_burn=0x7f08000b;
        public static final int color_dodge=0x7f08000c;
        public static final int contrast=0x7f08000d;
        public static final int darken=0x7f08000e;
        public static final int delete=0x7f08000f;
        public static final int desc=0x7f080010;
        public static final int difference=0x7f080011;
        public static final int drop_shadow=0x7f080012;
        public static final int exclusion=0x7f080013;
        public static final int exposure=0x7f080014;
        public static final int feather=0x7f080015;
        public static final int feathered=0x7f080016;
        public static final int filter=0x7f080017;
        public static final int foreground=0x7f080018;
        public static final int gallery=0x7f080019;
        public static final int gradient_mask_message1=0x7f08001a;
        public static final int gradient_mask_message2=0x7f08001b;
        public static final int green=0x7f08001c;
        public static final int hard_light=0x7f08001d;
        public static final int hello_world=0x7f08001e;
        public static final int help=0x7f08001f;
        public static final int home=0x7f080020;
        public static final int hue=0x7f080021;
        public static final int import_background=0x7f080022;
        public static final int import_foreground=0x7f080023;
        public static final int lasso_polygon=0x7f080024;
        public static final int lighten=0x7f080025;
        public static final int luminosity=0x7f080026;
        public static final int mask=0x7f080027;
        public static final int mask_inside=0x7f080028;
        public static final int mask_library=0x7f080029;
        public static final int multiply=0x7f08002a;
        public static final int normal=0x7f08002b;
        public static final int opacity=0x7f08002c;
        public static final int overlay=0x7f08002d;
        public static final int pick_color=0x7f08002e;
        public static final int plus_darker=0x7f08002f;
        public static final int plus_lighter=0x7f080030;
        public static final int red=0x7f080031;
        public static final int reload=0x7f080032;
        public static final int saturation=0x7f080033;
        public static final int screen=0x7f080034;
        public static final int show_magnifier=0x7f080035;
        public static final int smoothness=0x7f080036;
        public static final int softEdge=0x7f080037;
        public static final int soft_brush=0x7f080038;
        public static final int soft_light=0x7f080039;
        public static final int solid=0x7f08003a;
        public static final int tab_bar=0x7f08003b;
        public static final int threshold=0x7f08003c;
        public static final int tool_bar=0x7f08003d;
        public static final int transform=0x7f08003e;
        public static final int transparency=0x7f08003f;
        public static final int use_start_color=0x7f080040;
        public static final int working=0x7f080041;
    }
    public static final class style {
        /** 
        Base application theme, dependent on API level.
         */
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
    }
    public static final class styleable {
        /** Attributes that can be used with a iRTabBarButton.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #iRTabBarButton_glowImage com.jalvorix.jalvorix:glowImage}</code></td><td></td></tr>
           <tr><td><code>{@link #iRTabBarButton_iconImage com.jalvorix.jalvorix:iconImage}</code></td><td></td></tr>
           <tr><td><code>{@link #iRTabBarButton_normalImage com.jalvorix.jalvorix:normalImage}</code></td><td></td></tr>
           <tr><td><code>{@link #iRTabBarButton_onClick com.jalvorix.jalvorix:onClick}</code></td><td></td></tr>
           <tr><td><code>{@link #iRTabBarButton_onFire com.jalvorix.jalvorix:onFire}</code></td><td></td></tr>
           <tr><td><code>{@link #iRTabBarButton_titleText com.jalvorix.jalvorix:titleText}</code></td><td></td></tr>
           </table>
           @see #iRTabBarButton_glowImage
           @see #iRTabBarButton_iconImage
           @see #iRTabBarButton_normalImage
           @see #iRTabBarButton_onClick
           @see #iRTabBarButton_onFire
           @see #iRTabBarButton_titleText
         */
        public static final int[] iRTabBarButton = {
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
            0x7f010004, 0x7f010005
        };
        /**
          <p>This symbol is the offset where the {@link com.jalvorix.jalvorix.R.attr#glowImage}
          attribute's value can be found in the {@link #iRTabBarButton} array.


          <p>May be a string value, using <code>&#92;;</code> to escape characters such as
<code>&#92;n</code> or <code>&#92;uxxxx</code> for a unicode character.
          
          @attr name com.jalvorix.jalvorix:glowImage
        */
        public static final int iRTabBarButton_glowImage = 2;
        /**
          <p>This symbol is the offset where the {@link com.jalvorix.jalvorix.R.attr#iconImage}
          attribute's value can be found in the {@link #iRTabBarButton} array.


          <p>May be a string value, using <code>&#92;;</code> to escape characters such as
<code>&#92;n</code> or <code>&#92;uxxxx</code> for a unicode character.
          
          @attr name com.jalvorix.jalvorix:iconImage
        */
        public static final int iRTabBarButton_iconImage = 5;
        /**
          <p>This symbol is the offset where the {@link com.jalvorix.jalvorix.R.attr#normalImage}
          attribute's value can be found in the {@link #iRTabBarButton} array.


          <p>May be a string value, using <code>&#92;;</code> to escape characters such as
<code>&#92;n</code> or <code>&#92;uxxxx</code> for a unicode character.
          
          @attr name com.jalvorix.jalvorix:normalImage
        */
        public static final int iRTabBarButton_normalImage = 1;
        /**
          <p>This symbol is the offset where the {@link com.jalvorix.jalvorix.R.attr#onClick}
          attribute's value can be found in the {@link #iRTabBarButton} array.


          <p>May be a string value, using <code>&#92;;</code> to escape characters such as
<code>&#92;n</code> or <code>&#92;uxxxx</code> for a unicode character.
          
          @attr name com.jalvorix.jalvorix:onClick
        */
        public static final int iRTabBarButton_onClick = 3;
        /**
          <p>This symbol is the offset where the {@link com.jalvorix.jalvorix.R.attr#onFire}
          attribute's value can be found in the {@link #iRTabBarButton} array.


          <p>May be a string value, using <code>&#92;;</code> to escape characters such as
<code>&#92;n</code> or <code>&#92;uxxxx</code> for a unicode character.
          
          @attr name com.jalvorix.jalvorix:onFire
        */
        public static final int iRTabBarButton_onFire = 4;
        /**
          <p>This symbol is the offset where the {@link com.jalvorix.jalvorix.R.attr#titleText}
          attribute's value can be found in the {@link #iRTabBarButton} array.


          <p>May be a string value, using <code>&#92;;</code> to escape characters such as
<code>&#92;n</code> or <code>&#92;uxxxx</code> for a unicode character.
          
          @attr name com.jalvorix.jalvorix:titleText
        */
        public static final int iRTabBarButton_titleText = 0;
    };
    public static final class xml {
        public static final int app_cover_shape=0x7f040000;
        public static final int button_background=0x7f040001;
        public static final int check_box_selector=0x7f040002;
        public static final int gray_gradient_down=0x7f040003;
        public static final int gray_gradient_up=0x7f040004;
        public static final int info_view_shape=0x7f040005;
        public static final int list_view_selector=0x7f040006;
        public static final int rounded_black=0x7f040007;
        public static final int seekbar_progress=0x7f040008;
        public static final int seekbar_thumb=0x7f040009;
    }
}
