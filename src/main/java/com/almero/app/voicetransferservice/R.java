package com.almero.app.voicetransferservice;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int cancel_text_color=0x7f070000;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int icon_function_cancel_nor=0x7f020001;
        public static final int notibar_cancel_control=0x7f020002;
        public static final int notification_bg_normal=0x7f020003;
        public static final int notification_list_cancel_icon_focus=0x7f020004;
        public static final int notification_list_cancel_icon_nor=0x7f020005;
        public static final int notification_list_cancel_icon_sel=0x7f020006;
        public static final int progress_custom=0x7f020007;
        public static final int pt_progress_bg_holo_light=0x7f020008;
        public static final int pt_progress_primary_holo_light=0x7f020009;
        public static final int pt_progress_secondary_holo_light=0x7f02000a;
        public static final int secretbox=0x7f02000b;
        public static final int vm_icon=0x7f02000c;
    }
    public static final class id {
        public static final int action_settings=0x7f09000e;
        public static final int noti_cancel=0x7f09000c;
        public static final int noti_cancel_img=0x7f09000d;
        public static final int noti_complete_text=0x7f090004;
        public static final int noti_complete_title=0x7f090003;
        public static final int noti_count=0x7f09000a;
        public static final int noti_icon=0x7f090005;
        public static final int noti_icon_complete=0x7f090001;
        public static final int noti_icon_layout=0x7f090000;
        public static final int noti_layout_complete=0x7f090002;
        public static final int noti_layout_progress=0x7f090007;
        public static final int noti_pecent=0x7f090006;
        public static final int noti_progress_bar=0x7f09000b;
        public static final int noti_state=0x7f090008;
        public static final int noti_title=0x7f090009;
    }
    public static final class layout {
        public static final int notification_complete=0x7f030000;
        public static final int notification_layout=0x7f030001;
    }
    public static final class menu {
        public static final int vrtransfer=0x7f080000;
    }
    public static final class string {
        public static final int action_settings=0x7f050001;
        public static final int app_name=0x7f050000;
        public static final int cancel=0x7f050005;
        public static final int canceled=0x7f050004;
        public static final int export_start=0x7f05000f;
        public static final int failed=0x7f050003;
        public static final int hello_world=0x7f050002;
        public static final int import_start=0x7f05000e;
        public static final int noti_transfer_state_cancel=0x7f050008;
        public static final int noti_transfer_state_complete=0x7f050007;
        public static final int noti_transfer_state_failed=0x7f050009;
        public static final int noti_transfer_state_ing=0x7f050006;
        public static final int transfer_count_completed=0x7f05000a;
        public static final int transfer_count_failed=0x7f05000b;
        public static final int transfer_failed=0x7f05000c;
        public static final int transfer_failed_memory=0x7f05000d;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
    }
}
