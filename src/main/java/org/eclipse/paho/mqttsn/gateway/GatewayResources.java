/*
 * Groups integer resource ids into three nested holder classes, color, drawable and string, which
 * other code reads by qualified name such as GatewayResources.string.app_name. Nothing is
 * computed: each member is a static final int, either a compile-time constant set where it is
 * declared or a blank final set once in its holder's static initializer. The two forms behave
 * differently for callers: constant values are copied into any class compiled against them, so
 * changing one means recompiling those users, while the blank finals are read from this class when
 * it loads. None of the classes can be instantiated, since each constructor is private.
 */
package org.eclipse.paho.mqttsn.gateway;

/**
 * Holds no state of its own; final prevents subclassing, so the set of holder classes is fixed
 * here.
 */
public final class GatewayResources {
	/**
	 * Private so the outer class serves only as a namespace and nothing creates an instance.
	 */
	private GatewayResources() {}

	/**
	 * Colour ids; every field here is initialized at its declaration, so each one is a
	 * compile-time constant inlined into callers.
	 */
	public static final class color {
		public static final int background = 2131099679;
		public static final int black = 2131099686;
		public static final int bulbNordicGrass = 2131099699;
		public static final int bulbNordicMediumGray = 2131099700;
		public static final int bulbNordicSun = 2131099701;
		public static final int colorAccent = 2131099711;
		public static final int colorNordicLogo = 2131099712;
		public static final int colorNordicLogoBottom = 2131099713;
		public static final int colorNordicLogoText = 2131099714;
		public static final int colorNordicLogoTop = 2131099715;
		public static final int colorPrimary = 2131099716;
		public static final int colorPrimaryDark = 2131099717;
		public static final int nav_item_unselected = 2131100457;
		public static final int nordicBlue = 2131100501;
		public static final int nordicBlueDark = 2131100502;
		public static final int nordicGrass = 2131100503;
		public static final int nordicLake = 2131100504;
		public static final int nordicLightGray = 2131100505;
		public static final int nordicMediumGray = 2131100506;
		public static final int nordicRed = 2131100507;
		public static final int nordicSun = 2131100508;
		public static final int red = 2131100524;
		public static final int textColorSecondary = 2131100545;
		public static final int vendorNordicMediumGray = 2131100552;
		public static final int white = 2131100553;

		/**
		 * Private like the other holders' constructors, keeping this a static-only container.
		 */
		private color() {}
	}

	/**
	 * Drawable ids mix both initialization styles: three blank finals are filled in by the static
	 * block below, and the rest are constants.
	 */
	public static final class drawable {
		public static final int blue_button_states = 2131230857;
		public static final int divider = 2131230946;
		public static final int ic_account_check = 2131230957;
		public static final int ic_account_key_black_alpha_24dp = 2131230958;
		public static final int ic_add_white = 2131230959;
		/**
		 * Declared without a value; Java requires the static block to assign it exactly once, so
		 * deleting that assignment or also adding an initializer here stops compilation.
		 */
		public static final int ic_arrow_back_black_alpha;
		public static final int ic_arrow_collapse_black_alpha_24dp = 2131230963;
		public static final int ic_arrow_downward_black_alpha_24dp = 2131230965;
		/**
		 * Same blank-final pattern as ic_arrow_back_black_alpha; its value comes only from the
		 * static block.
		 */
		public static final int ic_arrow_forward_black_alpha;
		public static final int ic_arrow_upward_black_alpha_24dp = 2131230968;
		public static final int ic_auto_fix_black_24dp_alpha = 2131230969;
		public static final int ic_barcode_black_24dp_alpha = 2131230970;
		public static final int ic_bluetooth_disabled = 2131230971;
		public static final int ic_bluetooth_searching_black_alpha = 2131230972;
		public static final int ic_capabilities = 2131230980;
		public static final int ic_certificate = 2131230981;
		public static final int ic_check_white_24dp = 2131230982;
		public static final int ic_close_white_24dp = 2131230985;
		public static final int ic_content_copy_black_24dp_alpha = 2131230986;
		public static final int ic_delete_black_alpha_24dp = 2131230987;
		public static final int ic_delete_white = 2131230988;
		public static final int ic_device_bg = 2131230989;
		public static final int ic_domain_black_24dp_alpha = 2131230990;
		public static final int ic_domain_nordic_medium_gray_24dp = 2131230991;
		public static final int ic_domain_nordic_medium_gray_48dp = 2131230992;
		public static final int ic_done_all_black_alpha_24dp = 2131230993;
		public static final int ic_done_all_nordic_lake_24dp = 2131230994;
		public static final int ic_done_all_white_24dp = 2131230995;
		public static final int ic_drawing_black_24dp_alpha = 2131230996;
		public static final int ic_edit_black_alpha_24dp = 2131230997;
		public static final int ic_edit_white_24dp = 2131230998;
		public static final int ic_error_outline_black_alpha = 2131231000;
		public static final int ic_filter_list_black_24dp = 2131231001;
		public static final int ic_filter_list_black_alpha_24dp = 2131231002;
		public static final int ic_folder_key_black_24dp_alpha = 2131231003;
		public static final int ic_folder_provisioner_black_alpha_24dp = 2131231004;
		public static final int ic_help_outline_nordic_medium_grey_24dp = 2131231005;
		public static final int ic_help_outline_nordic_medium_grey_48dp = 2131231006;
		public static final int ic_index = 2131231007;
		public static final int ic_info_black_24dp_alpha = 2131231008;
		public static final int ic_info_outline_black_alpha = 2131231009;
		public static final int ic_label_black_alpha_24dp = 2131231011;
		public static final int ic_label_outline_black_alpha_24dp = 2131231012;
		public static final int ic_lan_black = 2131231013;
		public static final int ic_lan_black_alpha_24dp = 2131231014;
		public static final int ic_lan_black_alpha_48dp = 2131231015;
		public static final int ic_light_switch_nordic_medium_grey_24dp = 2131231018;
		public static final int ic_light_switch_nordic_medium_grey_48dp = 2131231019;
		public static final int ic_lightbulb_level_nordic_medium_gray_outline_24dp = 2131231020;
		public static final int ic_lightbulb_level_nordic_sun_outline_48dp = 2131231021;
		public static final int ic_lightbulb_outline_nordic_grass_48dp = 2131231022;
		public static final int ic_lightbulb_outline_nordic_medium_grey_24dp = 2131231023;
		public static final int ic_linear_scale_black_alpha_24dp = 2131231024;
		public static final int ic_location_off = 2131231025;
		public static final int ic_lock_open_black_alpha_24dp = 2131231026;
		public static final int ic_mesh_48dp = 2131231030;
		public static final int ic_node_circular_bg_primary = 2131231044;
		public static final int ic_numeric = 2131231045;
		public static final int ic_oob_lock_outline = 2131231046;
		public static final int ic_outline_group_work_black_24dp = 2131231047;
		public static final int ic_outline_group_work_black_alpha_24dp = 2131231048;
		public static final int ic_outline_group_work_black_alpha_48dp = 2131231049;
		public static final int ic_outline_group_work_white_48dp = 2131231050;
		public static final int ic_perm_identity_black_24dp_alpha = 2131231051;
		public static final int ic_proxy_24dp_black_alpha = 2131231057;
		public static final int ic_publish_black_alpha_24dp = 2131231058;
		public static final int ic_puzzle = 2131231059;
		public static final int ic_range_black_alpha_48dp = 2131231060;
		public static final int ic_range_nordic_lake = 2131231061;
		public static final int ic_range_nordic_light_gray = 2131231062;
		public static final int ic_range_nordic_medium_gray = 2131231063;
		public static final int ic_range_nordic_red = 2131231064;
		public static final int ic_repeat_black_24dp = 2131231065;
		public static final int ic_reset_black_24dp_alpha = 2131231066;
		public static final int ic_round_expand_less_black_alpha_24dp = 2131231067;
		public static final int ic_round_expand_more_black_alpha_24dp = 2131231068;
		public static final int ic_rounded_corner = 2131231069;
		public static final int ic_rssi_0_bar = 2131231070;
		public static final int ic_rssi_1_bar = 2131231071;
		public static final int ic_rssi_2_bars = 2131231072;
		public static final int ic_rssi_3_bars = 2131231073;
		public static final int ic_rssi_bar = 2131231074;
		public static final int ic_scene_black_alpha_24dp = 2131231075;
		public static final int ic_security_black_24dp_alpha = 2131231077;
		public static final int ic_settings_black = 2131231078;
		public static final int ic_settings_nordic_gray_24dp = 2131231079;
		public static final int ic_shield_key_black_alpha_24dp = 2131231080;
		public static final int ic_shield_provisioner_black_alpha_24dp = 2131231081;
		public static final int ic_space_bar_black_alpha_24dp = 2131231082;
		/**
		 * Blank final set in the static block; reading it from another class first triggers
		 * initialization of drawable, so such callers see the assigned id rather than the default
		 * 0.
		 */
		public static final int ic_stat_gateway;
		public static final int ic_stat_mesh_notifcation = 2131231084;
		public static final int ic_subscribe_black_alpha_24dp = 2131231085;
		public static final int ic_timer = 2131231088;
		public static final int ic_vpn_key_black_alpha_24dp = 2131231090;
		public static final int ic_vpn_key_black_alpha_48dp = 2131231091;
		public static final int ic_widgets_black_24dp_alpha = 2131231093;
		public static final int nav_item_color_state = 2131231172;
		public static final int nordic_logo = 2131231180;
		/**
		 * New drawable ids can be added either as constants like this one or as blank finals that
		 * the static block below assigns.
		 */
		public static final int red_button_states = 2131231198;

		// Assigned at class initialization so callers do not inline these ids
		static {
			// Each assignment must match a field declared without a value above; the three lines
			// can be reordered freely because none reads another.
			ic_arrow_back_black_alpha = 2131230962;
			ic_arrow_forward_black_alpha = 2131230966;
			ic_stat_gateway = 2131231083;
		}

		private drawable() {}
	}

	/**
	 * String ids: most error_ entries and provision_static_authentication_key are blank finals,
	 * while app_name and four of the error_empty_ ids are constants.
	 */
	public static final class string {
		public static final int app_name = 2131951653;
		/**
		 * Blank final, so it is not a constant expression; a class that switches on string ids
		 * cannot use it as a case label.
		 */
		public static final int error_cannot_assign_addresses;
		public static final int error_confirmation_failed;
		public static final int error_decryption_failed;
		/**
		 * Constant ids like this one can serve as switch case labels and are copied into callers
		 * at compile time, unlike the blank finals around it.
		 */
		public static final int error_empty_app_key = 2131951779;
		public static final int error_empty_iv_index;
		public static final int error_empty_key_index;
		public static final int error_empty_network_key = 2131951782;
		public static final int error_empty_pin = 2131951783;
		public static final int error_empty_unicast_address = 2131951784;
		public static final int error_invalid_format;
		public static final int error_invalid_iv_index;
		public static final int error_invalid_key_index;
		public static final int error_invalid_pdu;
		public static final int error_prohibited;
		public static final int error_rfu;
		public static final int error_unexpected_error;
		/**
		 * Blank final outside the error_ group, assigned in the same static block as the errors.
		 */
		public static final int provision_static_authentication_key;

		// Assigned at class initialization so callers do not inline these ids
		static {
			// Thirteen assignments, one per blank final declared above; leaving one out is a
			// compile error, and so is assigning the same field twice.
			error_cannot_assign_addresses = 2131951776;
			error_confirmation_failed = 2131951777;
			error_decryption_failed = 2131951778;
			error_empty_iv_index = 2131951780;
			error_empty_key_index = 2131951781;
			error_invalid_format = 2131951786;
			error_invalid_iv_index = 2131951787;
			error_invalid_key_index = 2131951788;
			error_invalid_pdu = 2131951789;
			error_prohibited = 2131951790;
			error_rfu = 2131951791;
			error_unexpected_error = 2131951793;
			provision_static_authentication_key = 2131952023;
		}

		/**
		 * Private, so string exists only as a holder for its static ids.
		 */
		private string() {}
	}
}
