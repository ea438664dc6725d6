package androidx.recyclerview;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static int fastScrollEnabled = 0x7f02008b;
        public static int fastScrollHorizontalThumbDrawable = 0x7f02008c;
        public static int fastScrollHorizontalTrackDrawable = 0x7f02008d;
        public static int fastScrollVerticalThumbDrawable = 0x7f02008e;
        public static int fastScrollVerticalTrackDrawable = 0x7f02008f;
        public static int layoutManager = 0x7f0200b1;
        public static int recyclerViewStyle = 0x7f02011a;
        public static int reverseLayout = 0x7f02011b;
        public static int spanCount = 0x7f020129;
        public static int stackFromEnd = 0x7f02012f;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int fastscroll_default_thickness = 0x7f05006e;
        public static int fastscroll_margin = 0x7f05006f;
        public static int fastscroll_minimum_range = 0x7f050070;
        public static int item_touch_helper_max_drag_scroll_per_frame = 0x7f050078;
        public static int item_touch_helper_swipe_escape_max_velocity = 0x7f050079;
        public static int item_touch_helper_swipe_escape_velocity = 0x7f05007a;
    }

    public static final class id {
        private id() {
        }

        public static int item_touch_helper_previous_elevation = 0x7f07008a;
    }

    public static final class styleable {
        private styleable() {
        }

        public static int RecyclerView_android_clipToPadding = 0x00000001;
        public static int RecyclerView_android_descendantFocusability = 0x00000002;
        public static int RecyclerView_android_orientation = 0x00000000;
        public static int RecyclerView_fastScrollEnabled = 0x00000003;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 0x00000004;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 0x00000005;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 0x00000006;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 0x00000007;
        public static int RecyclerView_layoutManager = 0x00000008;
        public static int RecyclerView_reverseLayout = 0x00000009;
        public static int RecyclerView_spanCount = 0x0000000a;
        public static int RecyclerView_stackFromEnd = 0x0000000b;
        public static int[] RecyclerView = {
            0x010100c4, 0x010100eb, 0x010100f1, 0x7f02008b, 0x7f02008c, 0x7f02008d, 0x7f02008e, 0x7f02008f, 0x7f0200b1, 0x7f02011b, 0x7f020129, 0x7f02012f
        };
    }
}
