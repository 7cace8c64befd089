package com.telnodex.zyadaggregate.zyagadviewapi;

public final class R {
	public static final class attr {
		public static final int font=0x7f010000;
		/**
		 * 可选属性，用于指定此字体系列中使用的字体的斜体样式（例如“斜体”）
		 */
		public static final int fontStyle=0x7f010007;
		/**
		 * 可选属性，用于指定此字体系列中使用的字体粗细（例如“100”）。
		 * <p>May be a integer value, such as "<code>100</code>".
		 */
		public static final int fontWeight=0x7f010008;
		/**
		 * <p>Must be a string value, such as "<code>fontProviderAuthority</code>".
		 */
		public static final int fontProviderAuthority=0x7f010001;
		/**
		 * 由可下载字体提供程序使用的证书列表。 如果提供程序签名者与任何这些相匹配，则使用提供程序。
		 */
		public static final int fontProviderCerts=0x7f010002;
		/**
		 * 获取字体的策略。
		 */
		public static final int fontProviderFetchStrategy=0x7f010003;
		/**
		 * 字体提取的最大超时时间（以毫秒为单位）。
		 * <p>May be a integer value, such as "<code>1000</code>".
		 */
		public static final int fontProviderFetchTimeout=0x7f010004;
		/**
		 * 具有用于可下载字体的字体提供程序的软件包名称。
		 * <p>Must be a string value, such as "<code>fontProviderPackage</code>".
		 */
		public static final int fontProviderPackage=0x7f010005;
		/**
		 * 要通过字体提供程序传递的查询。
		 * <p>Must be a string value, such as "<code>fontProviderQuery</code>".
		 */
		public static final int fontProviderQuery=0x7f010006;
	}
	public static final class bool {
		public static final int abc_action_bar_embed_tabs=0x7f020000;
	}
	public static final class color {
		public static final int notification_action_color_filter=0x7f030000;
		public static final int notification_icon_bg_color=0x7f030001;
		public static final int notification_material_background_media_default_color=0x7f030002;
		public static final int primary_text_default_material_dark=0x7f030003;
		public static final int ripple_material_light=0x7f030004;
		public static final int secondary_text_default_material_dark=0x7f030005;
		public static final int secondary_text_default_material_light=0x7f030006;
	}
	public static final class dimen {
		public static final int compat_button_inset_horizontal_material=0x7f040000;
		public static final int compat_button_inset_vertical_material=0x7f040001;
		public static final int compat_button_padding_horizontal_material=0x7f040002;
		public static final int compat_button_padding_vertical_material=0x7f040003;
		/**
		 * 拐角半径应用于编辑文本字段中的拐角和与控件关联的背景。
		 */
		public static final int compat_control_corner_material=0x7f040004;
		/**
		 * 通知中操作指示器图标的大小
		 */
		public static final int notification_action_icon_size=0x7f040005;
		public static final int notification_action_text_size=0x7f040006;
		public static final int notification_big_circle_margin=0x7f040007;
		/**
		 * 右侧内容的起始边距，只要在所有元素下。
		 */
		public static final int notification_content_margin_start=0x7f040008;
		public static final int notification_large_icon_height=0x7f040009;
		public static final int notification_large_icon_width=0x7f04000a;
		public static final int notification_main_column_padding_top=0x7f04000b;
		public static final int notification_media_narrow_margin=0x7f04000c;
		/**
		 * 通知中右侧图标的宽度
		 */
		public static final int notification_right_icon_size=0x7f04000d;
		/**
		 * 右侧图标容器的额外顶部空间，在所有其他内容之上
		 */
		public static final int notification_right_side_padding_top=0x7f04000e;
		public static final int notification_small_icon_background_padding=0x7f04000f;
		public static final int notification_small_icon_size_as_large=0x7f040010;
		public static final int notification_subtext_size=0x7f040011;
		public static final int notification_top_pad=0x7f040012;
		/**
		 * 大文本变体的通知中主列的顶部填充
		 */
		public static final int notification_top_pad_large_text=0x7f040013;
	}
	public static final class drawable {
		public static final int notification_action_background=0x7f050018;
		public static final int notification_bg=0x7f050019;
		public static final int notification_bg_low=0x7f05001a;
		public static final int notification_bg_low_normal=0x7f05001b;
		public static final int notification_bg_low_pressed=0x7f05001c;
		public static final int notification_bg_normal=0x7f05001d;
		public static final int notification_bg_normal_pressed=0x7f05001e;
		public static final int notification_icon_background=0x7f05001f;
		public static final int notification_template_icon_bg=0x7f050020;
		public static final int notification_template_icon_low_bg=0x7f050021;
		public static final int notification_tile_bg=0x7f050022;
		public static final int notify_panel_notification_icon_bg=0x7f050023;
	}
	public static final class id {
		public static final int action0=0x7f060001;
		public static final int action_container=0x7f060002;
		public static final int action_divider=0x7f060003;
		public static final int action_image=0x7f060004;
		public static final int action_text=0x7f060005;
		public static final int actions=0x7f060006;
		public static final int async=0x7f060007;
		public static final int blocking=0x7f060008;
		public static final int cancel_action=0x7f060009;
		public static final int chronometer=0x7f06000a;
		public static final int end_padder=0x7f06000b;
		public static final int forever=0x7f06000c;
		public static final int icon=0x7f06000d;
		public static final int icon_group=0x7f06000e;
		public static final int info=0x7f06000f;
		public static final int italic=0x7f060010;
		public static final int line1=0x7f060012;
		public static final int line3=0x7f060013;
		public static final int media_actions=0x7f060016;
		public static final int normal=0x7f06001a;
		public static final int notification_background=0x7f06001b;
		public static final int notification_main_column=0x7f06001c;
		public static final int notification_main_column_container=0x7f06001d;
		public static final int right_icon=0x7f06001e;
		public static final int right_side=0x7f06001f;
		public static final int status_bar_latest_event_content=0x7f060020;
		public static final int text=0x7f060021;
		public static final int text2=0x7f060022;
		public static final int time=0x7f060023;
		public static final int title=0x7f060024;
	}
	public static final class integer {
		/**
		 * 取消按钮在启用时的Alpha值。
		 * 0-255
		 */
		public static final int cancel_button_image_alpha=0x7f070001;
		/**
		 * 显示的状态栏通知的最大数量，其余部分合并为溢出条目。
		 */
		public static final int status_bar_notification_info_maxnum=0x7f070002;
	}
	public static final class layout {
		public static final int notification_action=0x7f080004;
		public static final int notification_action_tombstone=0x7f080005;
		public static final int notification_media_action=0x7f080006;
		public static final int notification_media_cancel_action=0x7f080007;
		public static final int notification_template_big_media=0x7f080008;
		public static final int notification_template_big_media_custom=0x7f080009;
		public static final int notification_template_big_media_narrow=0x7f08000a;
		public static final int notification_template_big_media_narrow_custom=0x7f08000b;
		/**
		 * 自定义扩展视图
		 */
		public static final int notification_template_custom_big=0x7f08000c;
		public static final int notification_template_icon_group=0x7f08000d;
		public static final int notification_template_lines_media=0x7f08000e;
		public static final int notification_template_media=0x7f08000f;
		public static final int notification_template_media_custom=0x7f080010;
		public static final int notification_template_part_chronometer=0x7f080011;
		public static final int notification_template_part_time=0x7f080012;
	}
	public static final class style {
		public static final int TextAppearance_Compat_Notification=0x7f0a0000;
		public static final int TextAppearance_Compat_Notification_Info=0x7f0a0001;
		public static final int TextAppearance_Compat_Notification_Info_Media=0x7f0a0002;
		public static final int TextAppearance_Compat_Notification_Line2=0x7f0a0003;
		public static final int TextAppearance_Compat_Notification_Line2_Media=0x7f0a0004;
		public static final int TextAppearance_Compat_Notification_Media=0x7f0a0005;
		public static final int TextAppearance_Compat_Notification_Time=0x7f0a0006;
		public static final int TextAppearance_Compat_Notification_Time_Media=0x7f0a0007;
		public static final int TextAppearance_Compat_Notification_Title=0x7f0a0008;
		public static final int TextAppearance_Compat_Notification_Title_Media=0x7f0a0009;
		public static final int Widget_Compat_NotificationActionContainer=0x7f0a000a;
		public static final int Widget_Compat_NotificationActionText=0x7f0a000b;
	}
	public static final class string {
		public static final int app_name=0x7f090000;
		/** 通知信息文本中超出最大限制的项目的字符串。 */
		public static final int status_bar_notification_info_overflow=0x7f090001;
	}
	public static final class styleable {
		public static final int[] FontFamily={
			0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004,
			0x7f010005, 0x7f010006
		};
		/**
		 * <p>This symbol is the offset where the {@link com.telnodex.zyadaggregate.zyagadviewapi.R.attr#fontProviderAuthority}
		 * attribute's value can be found in the {@link #FontFamily} array.
		 * @attr ref com.telnodex.zyadaggregate.zyagadviewapi.R.styleable#FontFamily_fontProviderAuthority
		 */
		public static final int FontFamily_fontProviderAuthority=0;
		/**
		 * 由可下载字体提供程序使用的证书列表。 如果提供程序签名者与任何这些相匹配，则使用提供程序。
		 * <p>This symbol is the offset where the {@link com.telnodex.zyadaggregate.zyagadviewapi.R.attr#fontProviderCerts}
		 * attribute's value can be found in the {@link #FontFamily} array.
		 * @attr ref com.telnodex.zyadaggregate.zyagadviewapi.R.styleable#FontFamily_fontProviderCerts
		 */
		public static final int FontFamily_fontProviderCerts=1;
		/**
		 * 获取字体的策略。
		 * <p>This symbol is the offset where the {@link com.telnodex.zyadaggregate.zyagadviewapi.R.attr#fontProviderFetchStrategy}
		 * attribute's value can be found in the {@link #FontFamily} array.
		 * @attr ref com.telnodex.zyadaggregate.zyagadviewapi.R.styleable#FontFamily_fontProviderFetchStrategy
		 */
		public static final int FontFamily_fontProviderFetchStrategy=2;
		/**
		 * 字体提取的最大超时时间（以毫秒为单位）。
		 * <p>This symbol is the offset where the {@link com.telnodex.zyadaggregate.zyagadviewapi.R.attr#fontProviderFetchTimeout}
		 * attribute's value can be found in the {@link #FontFamily} array.
		 * @attr ref com.telnodex.zyadaggregate.zyagadviewapi.R.styleable#FontFamily_fontProviderFetchTimeout
		 */
		public static final int FontFamily_fontProviderFetchTimeout=3;
		/**
		 * 具有用于可下载字体的字体提供程序的软件包名称。
		 * <p>This symbol is the offset where the {@link com.telnodex.zyadaggregate.zyagadviewapi.R.attr#fontProviderPackage}
		 * attribute's value can be found in the {@link #FontFamily} array.
		 * @attr ref com.telnodex.zyadaggregate.zyagadviewapi.R.styleable#FontFamily_fontProviderPackage
		 */
		public static final int FontFamily_fontProviderPackage=4;
		/**
		 * 要通过字体提供程序传递的查询。
		 * <p>This symbol is the offset where the {@link com.telnodex.zyadaggregate.zyagadviewapi.R.attr#fontProviderQuery}
		 * attribute's value can be found in the {@link #FontFamily} array.
		 * @attr ref com.telnodex.zyadaggregate.zyagadviewapi.R.styleable#FontFamily_fontProviderQuery
		 */
		public static final int FontFamily_fontProviderQuery=5;
		public static final int[] FontFamilyFont={
			0x7f010000, 0x7f010007, 0x7f010008
		};
		/**
		 * <p>This symbol is the offset where the {@link com.telnodex.zyadaggregate.zyagadviewapi.R.attr#font}
		 * attribute's value can be found in the {@link #FontFamilyFont} array.
		 * @attr ref com.telnodex.zyadaggregate.zyagadviewapi.R.styleable#FontFamilyFont_font
		 */
		public static final int FontFamilyFont_font=0;
		/**
		 * 可选属性，用于指定此字体系列中使用的字体的斜体样式（例如“斜体”）
		 * <p>This symbol is the offset where the {@link com.telnodex.zyadaggregate.zyagadviewapi.R.attr#fontStyle}
		 * attribute's value can be found in the {@link #FontFamilyFont} array.
		 * @attr ref com.telnodex.zyadaggregate.zyagadviewapi.R.styleable#FontFamilyFont_fontStyle
		 */
		public static final int FontFamilyFont_fontStyle=1;
		/**
		 * 可选属性，用于指定此字体系列中使用的字体粗细（例如“100”）。
		 * <p>This symbol is the offset where the {@link com.telnodex.zyadaggregate.zyagadviewapi.R.attr#fontWeight}
		 * attribute's value can be found in the {@link #FontFamilyFont} array.
		 * @attr ref com.telnodex.zyadaggregate.zyagadviewapi.R.styleable#FontFamilyFont_fontWeight
		 */
		public static final int FontFamilyFont_fontWeight=2;
	}
	public static final class xml {
		public static final int file_paths=0x7f0c0000;
	}
}
