package com.alrator.puddibear.camera;

public final class R
{
    private R() {}

    public static final class id
    {
        public static final int pbCameraControls = 0x7f07007a;
        public static final int pbCameraPreview = 0x7f07007b;
        public static final int pbCameraProgress = 0x7f07007c;
        public static final int pbCameraBackButton = 0x7f070079;
        public static final int pbCameraShutterButton = 0x7f07007d;
        public static final int pbCameraSwitchButton = 0x7f07007e;
        public static final int pbCameraThumbnail = 0x7f07007f;
        public static final int pbCameraThumbnailButton = 0x7f070080;
        public static final int pbCameraThumbnailFrame = 0x7f070081;
        private id() {}
    }

    public static final class layout
    {
        public static final int pb_camera_activity = 0x7f0a0025;
        private layout() {}
    }

    public static final class drawable
    {
        public static final int pb_camera_back_icon = 0x7f06006a;
        public static final int pb_camera_button_face = 0x7f06006b;
        public static final int pb_camera_control_background = 0x7f06006c;
        public static final int pb_camera_ic_back = 0x7f06006d;
        public static final int pb_camera_ic_switch = 0x7f06006e;
        public static final int pb_camera_shutter_background = 0x7f06006f;
        public static final int pb_camera_shutter_face = 0x7f060070;
        public static final int pb_camera_switch_icon = 0x7f060071;
        private drawable() {}
    }

    public static final class string
    {
        public static final int pb_camera_back = 0x7f0c0036;
        public static final int pb_camera_capture_failed = 0x7f0c0037;
        public static final int pb_camera_output_failed = 0x7f0c0038;
        public static final int pb_camera_permission_required = 0x7f0c0039;
        public static final int pb_camera_switch = 0x7f0c003a;
        public static final int pb_camera_take_photo = 0x7f0c003b;
        public static final int pb_camera_thumbnail_failed = 0x7f0c003c;
        public static final int pb_camera_unavailable = 0x7f0c003d;
        public static final int pb_camera_use_photo = 0x7f0c003e;
        private string() {}
    }

    public static final class style
    {
        public static final int Theme_PuddiBear_PBCamera = 0x7f0d010a;
        private style() {}
    }

    public static final class color
    {
        public static final int pb_camera_black = 0x7f040044;
        public static final int pb_camera_navy = 0x7f040045;
        public static final int pb_camera_paper = 0x7f040046;
        public static final int pb_camera_white = 0x7f040047;
        private color() {}
    }
}
