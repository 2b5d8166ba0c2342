package com.teldelor.familia;

public final class R {
  private R() {}

  public static final class drawable {
    public static int bg_avatar_circle = 2131165305;
    public static int bg_card_life360 = 2131165306;
    public static int bg_chip_member = 2131165307;
    public static int bg_chip_member_active = 2131165308;
    public static int bg_fab_circle = 2131165309;
    public static int btn_gradient_gmaps = 2131165315;
    public static int btn_gradient_waze = 2131165316;
    public static int ic_add_place = 2131165349;
    public static int ic_stat_car = 2131165366;
    public static int ic_stat_evee = 2131165367;
    public static int ic_stat_sos = 2131165368;

    private drawable() {}
  }

  public static final class id {
    public static int btnAtualizarRadar = 2131230810;
    public static int btnCardGoogleMaps = 2131230811;
    public static int btnCardWaze = 2131230812;
    public static int btnFecharCard = 2131230813;
    public static int btnFitFamilia = 2131230814;
    public static int btnMarcarLugar = 2131230815;
    public static int btnMeuLocal = 2131230816;
    public static int cardPerfilMembro = 2131230824;
    public static int layoutMembrosChips = 2131230939;
    public static int main_root = 2131230950;
    public static int nativeRadarContainer = 2131231009;
    public static int osmMapView = 2131231040;
    public static int scrollMembros = 2131231079;
    public static int txtCardAvatar = 2131231173;
    public static int txtCardEndereco = 2131231174;
    public static int txtCardNome = 2131231175;
    public static int txtCardStatus = 2131231176;
    public static int webView = 2131231189;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 2131427356;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;
    public static int ic_launcher_round = 2131558401;

    private mipmap() {}
  }

  public static final class style {
    public static int Theme_Evee = 2131755559;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 2131886080;

    private xml() {}
  }
}
