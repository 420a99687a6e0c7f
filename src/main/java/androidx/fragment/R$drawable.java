/*
 * Holds int constants, one per notification drawable name, for use wherever an Android drawable
 * resource ID is expected.
 */
package androidx.fragment;

public final class R$drawable {
  /**
   * Each value is a fixed literal, so it is inlined at compile time by code that references it.
   */
  public static final int notification_action_background = 0x7f070092;

  public static final int notification_bg = 0x7f070093;

  public static final int notification_bg_low = 0x7f070094;

  public static final int notification_bg_low_normal = 0x7f070095;

  public static final int notification_bg_low_pressed = 0x7f070096;

  public static final int notification_bg_normal = 0x7f070097;

  public static final int notification_bg_normal_pressed = 0x7f070098;

  public static final int notification_icon_background = 0x7f070099;

  public static final int notification_template_icon_bg = 0x7f07009a;

  public static final int notification_template_icon_low_bg = 0x7f07009b;

  public static final int notification_tile_bg = 0x7f07009c;

  public static final int notify_panel_notification_icon_bg = 0x7f07009d;

  /**
   * Private so no instance is ever created; only the static fields are used.
   */
  private R$drawable() {}
}
