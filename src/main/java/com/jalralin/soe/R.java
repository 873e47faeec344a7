package com.jalralin.soe;

public final class R {
    private R() {
    }

    public static final class id {
        private id() {
        }

        public static int l1 = 2131230908;
        public static int l1_1 = 2131230909;
        public static int l2 = 2131230910;
        public static int textMode = 2131231027;
        public static int textModeNormal = 2131231028;
        public static int textModePhoneme = 2131231029;
        public static int scoreCoeff = 2131230962;
        public static int refText = 2131230956;
        public static int evaluation_state = 2131230877;
        public static int evalFreeBtn = 2131230872;
        public static int evalSentenceBtn = 2131230875;
        public static int evalWordBtn = 2131230876;
        public static int evalParagraphBtn = 2131230874;
        public static int evalMode = 2131230873;
        public static int keyWord = 2131230907;
        public static int startBtn = 2131231002;
        public static int cancelBtn = 2131230821;
        public static int logText = 2131230919;
        public static int vad_volume_threshold = 2131231051;
        public static int typeEnglish = 2131231043;
        public static int typeChinese = 2131231042;
        public static int outputInterResult = 2131230939;
        public static int vadInterval = 2131231050;
        public static int voice_db = 2131231060;
        public static int serverType = 2131230979;
        public static int useCustomAudioSource = 2131231048;

        public static int start = 2131231001;
        public static int cancel = 2131230820;
        public static int scroll_view = 2131230967;

        public static int recognize_result = 2131230954;

        public static int dialog_icon = 2131230849;

        public static int dialog_button = 2131230848;

        public static int dialog_title = 2131230851;

        public static int dialog_message = 2131230850;
    }

    public static final class layout {
        private layout() {

        }

        public static int activity_main = 2131427356;

        public static int activity_oral = 2131427357;

        public static int custom_dialog_layout = 2131427361;

    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131492866;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131558448;
        public static int start = 2131558490;
        public static int appid = 2131558449;
        public static int secret_id = 2131558488;
        public static int secret_key = 2131558489;
        public static int host_common = 2131558473;
        public static int host_overseas = 2131558474;
        public static int project_id = 2131558482;
        public static int reftext_placeholder = 2131558485;
        public static int fragsize_placeholder = 2131558471;
        public static int volume = 2131558510;
        public static int voice_db = 2131558509;
        public static int vad_volume = 2131558508;
        public static int vad_interval = 2131558507;
        public static int local_audio_big = 2131558478;
        public static int local_audio_small = 2131558479;
        public static int scorecoeff_placeholder = 2131558486;
        public static int type_english = 2131558506;
        public static int type_chinese = 2131558505;
        public static int textmode_normal = 2131558502;
        public static int textmode_phoneme = 2131558503;
        public static int textmode_phoneme_register = 2131558504;
        public static int eval_word = 2131558465;
        public static int eval_sentence = 2131558464;
        public static int eval_paragraph = 2131558463;
        public static int eval_free = 2131558462;
        public static int confirm_config = 2131558456;
        public static int can_input = 2131558450;
        public static int input_config_first = 2131558476;
        public static int eval_word_fix = 2131558466;
        public static int eval_word_fix_off = 2131558467;
        public static int in_evaluating = 2131558475;
        public static int config_not_exist = 2131558454;
        public static int invalid_para = 2131558477;
        public static int must_input = 2131558480;
        public static int read_config = 2131558483;
        public static int read_config_success = 2131558484;
        public static int start_recognize = 2131558491;
        public static int end_recognize = 2131558458;
        public static int start_voice = 2131558494;
        public static int end_voice = 2131558460;
        public static int start_voice_timeout = 2131558495;
        public static int end_voice_timeout = 2131558461;
        public static int start_record = 2131558492;
        public static int start_record_start = 2131558493;
        public static int cancel_record = 2131558451;
        public static int end_record = 2131558459;
        public static int stop_record = 2131558497;
        public static int cant_cancel = 2131558452;
        public static int cant_stop = 2131558453;
        public static int storage_disable = 2131558499;
        public static int storage_enable = 2131558500;
        public static int storage_permanent = 2131558501;
        public static int storage_custom = 2131558498;
        public static int confirm = 2131558455;
        public static int ok = 2131558481;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int bell_icon = 2131165263;

        public static int gradient_button_background = 2131165272;

        public static int rounded_background = 2131165285;

    }

    public static final class dimen {
        private dimen() {
        }

        public static int activity_horizontal_margin = 2131099729;
        public static int activity_vertical_margin = 2131099730;
    }

    public static final class color {
        private color() {
        }

        public static int colorAccent = 2131034157;
        public static int colorPrimary = 2131034158;
        public static int colorPrimaryDark = 2131034159;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 2131755008;
    }
}
