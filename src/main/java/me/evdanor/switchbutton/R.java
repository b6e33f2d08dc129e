package me.evdanor.switchbutton;

public final class R {

    public static final class attr {
        public static final int frameDrawable = 0x7f010070;// 프레임 드로블
        public static final int stateDrawable = 0x7f010071;// 상태 드로블
        public static final int stateMaskDrawable = 0x7f010072;// 상태 마스크 드로블
        public static final int sliderDrawable = 0x7f010073;// 슬라이더 드로블
        public static final int withTextInterval = 0x7f010074;// 텍스트 간격
    }
    
    public static final class styleable {
        public static final int[] SwitchButton = {attr.frameDrawable, attr.stateDrawable, attr.stateMaskDrawable, attr.sliderDrawable, attr.withTextInterval};
        public static final int SwitchButton_frameDrawable = 0;// 프레임 드로블
        public static final int SwitchButton_stateDrawable = 1;// 상태 드로블
        public static final int SwitchButton_stateMaskDrawable = 2;// 상태 마스크 드로블
        public static final int SwitchButton_sliderDrawable = 3;// 슬라이더 드로블
        public static final int SwitchButton_withTextInterval = 4;// 텍스트 간격
    }
}
