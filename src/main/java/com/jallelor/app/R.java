package com.jallelor.app;

public final class R {

  private R() {
  }

  public static final class color {
    public static int activityBackground = 2131099675;
    public static int colorPrimary = 2131099700;
    public static int iconBackground = 2131099762;
    public static int splashscreen_background = 2131100608;

    private color() {
    }
  }

  public static final class drawable {
    public static int ic_launcher_background = 2131230957;
    public static int ic_widget_next = 2131230971;
    public static int ic_widget_pause = 2131230972;
    public static int ic_widget_play = 2131230973;
    public static int ic_widget_prev = 2131230974;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131231035;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131231036;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131231037;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131231038;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131231039;
    public static int rn_edit_text_material = 2131231058;
    public static int splashscreen = 2131231060;
    public static int splashscreen_logo = 2131231061;
    public static int widget_bg = 2131231065;
    public static int widget_cover_placeholder = 2131231066;

    private drawable() {
    }
  }

  public static final class id {
    public static int widget_artist = 2131362455;
    public static int widget_cover = 2131362456;
    public static int widget_next = 2131362457;
    public static int widget_play_pause = 2131362458;
    public static int widget_prev = 2131362459;
    public static int widget_root = 2131362460;
    public static int widget_title = 2131362461;

    private id() {
    }
  }

  public static final class integer {
    public static int react_native_dev_server_port = 2131427399;

    private integer() {
    }
  }

  public static final class layout {
    public static int widget_playback = 2131558541;

    private layout() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131755008;
    public static int ic_launcher_background = 2131755009;
    public static int ic_launcher_foreground = 2131755010;
    public static int ic_launcher_monochrome = 2131755011;
    public static int ic_launcher_round = 2131755012;

    private mipmap() {
    }
  }

  public static final class raw {
    public static int keep = 2131886080;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 2131886096;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 2131886097;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 2131886098;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 2131886099;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 2131886100;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 2131886101;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 2131886102;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 2131886103;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 2131886104;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 2131886105;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 2131886106;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 2131886107;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 2131886108;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 2131886109;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 2131886110;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 2131886111;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 2131886112;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 2131886113;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 2131886114;

    private raw() {
    }
  }

  public static final class string {
    public static int app_name = 2131951645;
    public static int react_native_dev_server_ip = 2131951914;
    public static int widget_description = 2131951938;

    private string() {
    }
  }

  public static final class style {
    public static int AppTheme = 2132017165;
    public static int Theme_App_SplashScreen = 2132017791;

    private style() {
    }
  }

  public static final class xml {
    public static int network_security_config = 2132148232;
    public static int widget_info = 2132148237;

    private xml() {
    }
  }
}
