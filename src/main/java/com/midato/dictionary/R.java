package com.midato.dictionary;

public final class R {
    private R() {}

    public static final class attr {
        /**自动播放*/
        public static int auto_play = 2130903091;
        /**通用标题栏样式*/
        public static int baseStyle = 2130903101;
        public static int border_color = 2130903109;
        public static int fontSize = 2130903278;
        public static int item_color = 2130903326;
        public static int item_selector_color = 2130903327;
        public static int kswAnimationDuration = 2130903330;
        public static int kswBackColor = 2130903331;
        public static int kswBackDrawable = 2130903332;
        public static int kswBackMeasureRatio = 2130903333;
        public static int kswBackRadius = 2130903334;
        public static int kswFadeBack = 2130903335;
        public static int kswTextMarginH = 2130903336;
        public static int kswTextOff = 2130903337;
        public static int kswTextOn = 2130903338;
        public static int kswThumbColor = 2130903339;
        public static int kswThumbDrawable = 2130903340;
        public static int kswThumbHeight = 2130903341;
        public static int kswThumbMargin = 2130903342;
        public static int kswThumbMarginBottom = 2130903343;
        public static int kswThumbMarginLeft = 2130903344;
        public static int kswThumbMarginRight = 2130903345;
        public static int kswThumbMarginTop = 2130903346;
        public static int kswThumbRadius = 2130903347;
        public static int kswThumbWidth = 2130903348;
        public static int kswTintColor = 2130903349;
        public static int left = 2130903425;
        public static int leftBtnIcon = 2130903426;
        public static int leftBtnTxt = 2130903427;
        public static int leftImg = 2130903428;
        public static int matProg_barColor = 2130903445;
        public static int matProg_barSpinCycleTime = 2130903446;
        /** 进度条宽度 */
        public static int matProg_barWidth = 2130903447;
        public static int matProg_circleRadius = 2130903448;
        public static int matProg_fillRadius = 2130903449;
        public static int matProg_linearProgress = 2130903450;
        public static int matProg_progressIndeterminate = 2130903451;
        /** 进度条背景色 */
        public static int matProg_rimColor = 2130903452;
        public static int matProg_rimWidth = 2130903453;
        public static int matProg_spinSpeed = 2130903454;
        public static int maxProgress = 2130903461;
        public static int mhv_HeightDimen = 2130903464;
        /**最大高度比例*/
        public static int mhv_HeightRatio = 2130903465;
        /**实时进度值 */
        public static int progress = 2130903490;
        /**进度条水波宽度*/
        public static int progress2WaterWidth = 2130903491;
        /**进度条背景色*/
        public static int progressBgColor = 2130903494;
        /**	进度条颜色 */
        public static int progressColor = 2130903495;
        /**进度条外围圆形宽度*/
        public static int progressWidth = 2130903496;
        public static int pstsDividerColor = 2130903497;
        public static int pstsDividerPadding = 2130903498;
        public static int pstsIndicatorColor = 2130903499;
        public static int pstsIndicatorHeight = 2130903500;
        public static int pstsScrollOffset = 2130903501;
        public static int pstsShouldExpand = 2130903502;
        public static int pstsTabBackground = 2130903503;
        public static int pstsTabPaddingLeftRight = 2130903504;
        public static int pstsTextAllCaps = 2130903505;
        public static int pstsUnderlineColor = 2130903506;
        public static int pstsUnderlineHeight = 2130903507;
        /**密码颜色*/
        public static int psw_color = 2130903508;
        /**密码个数*/
        public static int psw_count = 2130903509;
        /**密码原点大小*/
        public static int psw_size = 2130903510;
        /**右侧图标资源Id*/
        public static int rightBtnIcon = 2130903518;
        public static int rightBtnTxt = 2130903519;
        public static int rightImg = 2130903520;
        /**收起时显示最大行数*/
        public static int showLines = 2130903607;
        /**显示数值（圆形内部显示数值）*/
        public static int showNumerical = 2130903609;
        /**是否显示进度 */
        public static int showProgress = 2130903610;
        /**文字颜色*/
        public static int textColor = 2130903693;
        /**标题内容*/
        public static int titleText = 2130903717;
        public static int titleTxt = 2130903721;
        public static int top = 2130903728;
        public static int viewSize = 2130903735;
        public static int waterWaveBgColor = 2130903737;
        /** 进度条水波颜色 */
        public static int waterWaveColor = 2130903738;

        private attr() {}
    }
    public static final class bool {
        public static int isTablet = 2130968579;

        private bool() {}
    }
    public static final class color {
        public static int colorGray = 2131034155;
        public static int colorMenuOff = 2131034156;
        /**应用主颜色*/
        public static int colorPrimary = 2131034157;
        public static int color_bg = 2131034159;
        /**文字颜色*/
        public static int textColor = 2131034246;
        public static int transparent = 2131034249;
        public static int vip_agree_green = 2131034250;

        private color() {}
    }
    public static final class dimen {
        /**尺寸 0dp*/
        public static int dp0 = 2131099780;
        /**尺寸 0.3dp*/
        public static int dp0_3 = 2131099781;
        /**尺寸 0.5dp*/
        public static int dp0_5 = 2131099782;
        /**尺寸 1dp*/
        public static int dp1 = 2131099783;
        /**尺寸 10dp*/
        public static int dp10 = 2131099785;
        /**尺寸 100dp*/
        public static int dp100 = 2131099787;
        /**尺寸 101dp*/
        public static int dp101 = 2131099788;
        /**尺寸 102dp*/
        public static int dp102 = 2131099789;
        /**尺寸 103dp*/
        public static int dp103 = 2131099790;
        /**尺寸 104dp*/
        public static int dp104 = 2131099791;
        /**尺寸 105dp*/
        public static int dp105 = 2131099792;
        /**尺寸 106dp*/
        public static int dp106 = 2131099793;
        /**尺寸 107dp*/
        public static int dp107 = 2131099794;
        /**尺寸 108dp*/
        public static int dp108 = 2131099795;
        /**尺寸 109dp*/
        public static int dp109 = 2131099796;
        /**尺寸 10.5dp*/
        public static int dp10_5 = 2131099786;
        /**尺寸 11dp*/
        public static int dp11 = 2131099797;
        /**尺寸 110dp*/
        public static int dp110 = 2131099799;
        /**尺寸 111dp*/
        public static int dp111 = 2131099800;
        /**尺寸 112dp*/
        public static int dp112 = 2131099801;
        /**尺寸 113dp*/
        public static int dp113 = 2131099802;
        /**尺寸 114dp*/
        public static int dp114 = 2131099803;
        /**尺寸 115dp*/
        public static int dp115 = 2131099804;
        /**尺寸 116dp*/
        public static int dp116 = 2131099805;
        /**尺寸 117dp*/
        public static int dp117 = 2131099806;
        /**尺寸 118dp*/
        public static int dp118 = 2131099807;
        /**尺寸 119dp*/
        public static int dp119 = 2131099808;
        /**尺寸 11.5dp*/
        public static int dp11_5 = 2131099798;
        /**尺寸 12dp*/
        public static int dp12 = 2131099809;
        /**尺寸 120dp*/
        public static int dp120 = 2131099811;
        /**尺寸 121dp*/
        public static int dp121 = 2131099812;
        /**尺寸 122dp*/
        public static int dp122 = 2131099813;
        /**尺寸 123dp*/
        public static int dp123 = 2131099814;
        /**尺寸 124dp*/
        public static int dp124 = 2131099815;
        /**尺寸 125dp*/
        public static int dp125 = 2131099816;
        /**尺寸 126dp*/
        public static int dp126 = 2131099817;
        /**尺寸 127dp*/
        public static int dp127 = 2131099818;
        /**尺寸 128dp*/
        public static int dp128 = 2131099819;
        /**尺寸 129dp*/
        public static int dp129 = 2131099820;
        /**尺寸 12.5dp*/
        public static int dp12_5 = 2131099810;
        /**尺寸 13dp*/
        public static int dp13 = 2131099821;
        /**尺寸 130dp*/
        public static int dp130 = 2131099823;
        /**尺寸 131dp*/
        public static int dp131 = 2131099824;
        /**尺寸 132dp*/
        public static int dp132 = 2131099825;
        /**尺寸 133dp*/
        public static int dp133 = 2131099826;
        /**尺寸 134dp*/
        public static int dp134 = 2131099827;
        /**尺寸 135dp*/
        public static int dp135 = 2131099828;
        /**尺寸 136dp*/
        public static int dp136 = 2131099829;
        /**尺寸 137dp*/
        public static int dp137 = 2131099830;
        /**尺寸 138dp*/
        public static int dp138 = 2131099831;
        /**尺寸 139dp*/
        public static int dp139 = 2131099832;
        /**尺寸 13.5dp*/
        public static int dp13_5 = 2131099822;
        /**尺寸 14dp*/
        public static int dp14 = 2131099833;
        /**尺寸 140dp*/
        public static int dp140 = 2131099835;
        /**尺寸 141dp*/
        public static int dp141 = 2131099836;
        /**尺寸 142dp*/
        public static int dp142 = 2131099837;
        /**尺寸 143dp*/
        public static int dp143 = 2131099838;
        /**尺寸 144dp*/
        public static int dp144 = 2131099839;
        /**尺寸 145dp*/
        public static int dp145 = 2131099840;
        /**尺寸 146dp*/
        public static int dp146 = 2131099841;
        /**尺寸 147dp*/
        public static int dp147 = 2131099842;
        /**尺寸 148dp*/
        public static int dp148 = 2131099843;
        /**尺寸 149dp*/
        public static int dp149 = 2131099844;
        /**尺寸 14.5dp*/
        public static int dp14_5 = 2131099834;
        /**尺寸 15dp*/
        public static int dp15 = 2131099845;
        /**尺寸 150dp*/
        public static int dp150 = 2131099847;
        /**尺寸 151dp*/
        public static int dp151 = 2131099848;
        /**尺寸 152dp*/
        public static int dp152 = 2131099849;
        /**尺寸 153dp*/
        public static int dp153 = 2131099850;
        /**尺寸 154dp*/
        public static int dp154 = 2131099851;
        /**尺寸 155dp*/
        public static int dp155 = 2131099852;
        /**尺寸 156dp*/
        public static int dp156 = 2131099853;
        /**尺寸 157dp*/
        public static int dp157 = 2131099854;
        /**尺寸 158dp*/
        public static int dp158 = 2131099855;
        /**尺寸 159dp*/
        public static int dp159 = 2131099856;
        /**尺寸 15.5dp*/
        public static int dp15_5 = 2131099846;
        /**尺寸 16dp*/
        public static int dp16 = 2131099857;
        /**尺寸 160dp*/
        public static int dp160 = 2131099859;
        /**尺寸 161dp*/
        public static int dp161 = 2131099860;
        /**尺寸 162dp*/
        public static int dp162 = 2131099861;
        /**尺寸 163dp*/
        public static int dp163 = 2131099862;
        /**尺寸 164dp*/
        public static int dp164 = 2131099863;
        /**尺寸 165dp*/
        public static int dp165 = 2131099864;
        /**尺寸 166dp*/
        public static int dp166 = 2131099865;
        /**尺寸 167dp*/
        public static int dp167 = 2131099866;
        /**尺寸 168dp*/
        public static int dp168 = 2131099867;
        /**尺寸 169dp*/
        public static int dp169 = 2131099868;
        /**尺寸 16.5dp*/
        public static int dp16_5 = 2131099858;
        /**尺寸 17dp*/
        public static int dp17 = 2131099869;
        /**尺寸 170dp*/
        public static int dp170 = 2131099871;
        /**尺寸 171dp*/
        public static int dp171 = 2131099872;
        /**尺寸 172dp*/
        public static int dp172 = 2131099873;
        /**尺寸 173dp*/
        public static int dp173 = 2131099874;
        /**尺寸 173.5dp*/
        public static int dp173_5 = 2131099875;
        /**尺寸 174dp*/
        public static int dp174 = 2131099876;
        /**尺寸 175dp*/
        public static int dp175 = 2131099877;
        /**尺寸 176dp*/
        public static int dp176 = 2131099878;
        /**尺寸 177dp*/
        public static int dp177 = 2131099879;
        /**尺寸 178dp*/
        public static int dp178 = 2131099880;
        /**尺寸 179dp*/
        public static int dp179 = 2131099881;
        /**尺寸 17.5dp*/
        public static int dp17_5 = 2131099870;
        /**尺寸 18dp*/
        public static int dp18 = 2131099882;
        /**尺寸 180dp*/
        public static int dp180 = 2131099884;
        /**尺寸 181dp*/
        public static int dp181 = 2131099885;
        /**尺寸 182dp*/
        public static int dp182 = 2131099886;
        /**尺寸 183dp*/
        public static int dp183 = 2131099887;
        /**尺寸 184dp*/
        public static int dp184 = 2131099888;
        /**尺寸 185dp*/
        public static int dp185 = 2131099889;
        /**尺寸 186dp*/
        public static int dp186 = 2131099890;
        /**尺寸 187dp*/
        public static int dp187 = 2131099891;
        /**尺寸 188dp*/
        public static int dp188 = 2131099892;
        /**尺寸 189dp*/
        public static int dp189 = 2131099893;
        /**尺寸 18.5dp*/
        public static int dp18_5 = 2131099883;
        /**尺寸 19dp*/
        public static int dp19 = 2131099894;
        /**尺寸 190dp*/
        public static int dp190 = 2131099896;
        /**尺寸 191dp*/
        public static int dp191 = 2131099897;
        /**尺寸 192dp*/
        public static int dp192 = 2131099898;
        /**尺寸 193dp*/
        public static int dp193 = 2131099899;
        /**尺寸 194dp*/
        public static int dp194 = 2131099900;
        /**尺寸 195dp*/
        public static int dp195 = 2131099901;
        /**尺寸 196dp*/
        public static int dp196 = 2131099902;
        /**尺寸 197dp*/
        public static int dp197 = 2131099903;
        /**尺寸 198dp*/
        public static int dp198 = 2131099904;
        /**尺寸 199dp*/
        public static int dp199 = 2131099905;
        /**尺寸 19.5dp*/
        public static int dp19_5 = 2131099895;
        /**尺寸 1.5dp*/
        public static int dp1_5 = 2131099784;
        /**尺寸 2dp*/
        public static int dp2 = 2131099906;
        /**尺寸 20dp*/
        public static int dp20 = 2131099908;
        /**尺寸 200dp*/
        public static int dp200 = 2131099910;
        /**尺寸 205dp*/
        public static int dp205 = 2131099911;
        /**尺寸 20.5dp*/
        public static int dp20_5 = 2131099909;
        /**尺寸 21dp*/
        public static int dp21 = 2131099912;
        /**尺寸 210dp*/
        public static int dp210 = 2131099914;
        /**尺寸 215dp*/
        public static int dp215 = 2131099915;
        /**尺寸 21.5dp*/
        public static int dp21_5 = 2131099913;
        /**尺寸 22dp*/
        public static int dp22 = 2131099916;
        /**尺寸 220dp*/
        public static int dp220 = 2131099918;
        /**尺寸 225dp*/
        public static int dp225 = 2131099919;
        /**尺寸 22.5dp*/
        public static int dp22_5 = 2131099917;
        /**尺寸 23dp*/
        public static int dp23 = 2131099920;
        /**尺寸 230dp*/
        public static int dp230 = 2131099922;
        /**尺寸 235dp*/
        public static int dp235 = 2131099923;
        /**尺寸 23.5dp*/
        public static int dp23_5 = 2131099921;
        /**尺寸 24dp*/
        public static int dp24 = 2131099924;
        /**尺寸 240dp*/
        public static int dp240 = 2131099926;
        /**尺寸 241.5dp*/
        public static int dp241_5 = 2131099927;
        /**尺寸 24.5dp*/
        public static int dp24_5 = 2131099925;
        /**尺寸 25dp*/
        public static int dp25 = 2131099928;
        /**尺寸 250dp*/
        public static int dp250 = 2131099930;
        /**尺寸 255dp*/
        public static int dp255 = 2131099931;
        /**尺寸 25.5dp*/
        public static int dp25_5 = 2131099929;
        /**尺寸 26dp*/
        public static int dp26 = 2131099932;
        /**尺寸 260dp*/
        public static int dp260 = 2131099934;
        /**尺寸 265dp*/
        public static int dp265 = 2131099935;
        /**尺寸 26.5dp*/
        public static int dp26_5 = 2131099933;
        /**尺寸 27dp*/
        public static int dp27 = 2131099936;
        /**尺寸 270dp*/
        public static int dp270 = 2131099938;
        /**尺寸 275dp*/
        public static int dp275 = 2131099939;
        /**尺寸 27.5dp*/
        public static int dp27_5 = 2131099937;
        /**尺寸 28dp*/
        public static int dp28 = 2131099940;
        /**尺寸 280dp*/
        public static int dp280 = 2131099942;
        /**尺寸 285dp*/
        public static int dp285 = 2131099943;
        /**尺寸 28.5dp*/
        public static int dp28_5 = 2131099941;
        /**尺寸 29dp*/
        public static int dp29 = 2131099944;
        /**尺寸 290dp*/
        public static int dp290 = 2131099946;
        /**尺寸 295dp*/
        public static int dp295 = 2131099947;
        /**尺寸 29.5dp*/
        public static int dp29_5 = 2131099945;
        /**尺寸 2.5dp*/
        public static int dp2_5 = 2131099907;
        /**尺寸 3dp*/
        public static int dp3 = 2131099948;
        /**尺寸 30dp*/
        public static int dp30 = 2131099950;
        /**尺寸 300dp*/
        public static int dp300 = 2131099952;
        /**尺寸 303dp*/
        public static int dp303 = 2131099953;
        /**尺寸 30.5dp*/
        public static int dp30_5 = 2131099951;
        /**尺寸 31dp*/
        public static int dp31 = 2131099954;
        /**尺寸 31.5dp*/
        public static int dp31_5 = 2131099955;
        /**尺寸 32dp*/
        public static int dp32 = 2131099956;
        /**尺寸 320dp*/
        public static int dp320 = 2131099958;
        /**尺寸 32.5dp*/
        public static int dp32_5 = 2131099957;
        /**尺寸 33dp*/
        public static int dp33 = 2131099959;
        /**尺寸 33.5dp*/
        public static int dp33_5 = 2131099960;
        /**尺寸 34dp*/
        public static int dp34 = 2131099961;
        /**尺寸 34.5dp*/
        public static int dp34_5 = 2131099962;
        /**尺寸 35dp*/
        public static int dp35 = 2131099963;
        /**尺寸 350dp*/
        public static int dp350 = 2131099965;
        /**尺寸 35.5dp*/
        public static int dp35_5 = 2131099964;
        /**尺寸 36dp*/
        public static int dp36 = 2131099966;
        /**尺寸 36.5dp*/
        public static int dp36_5 = 2131099967;
        /**尺寸 37dp*/
        public static int dp37 = 2131099968;
        /**尺寸 37.5dp*/
        public static int dp37_5 = 2131099969;
        /**尺寸 38dp*/
        public static int dp38 = 2131099970;
        /**尺寸 38.5dp*/
        public static int dp38_5 = 2131099971;
        /**尺寸 39dp*/
        public static int dp39 = 2131099972;
        /**尺寸 39.5dp*/
        public static int dp39_5 = 2131099973;
        /**尺寸 3.5dp*/
        public static int dp3_5 = 2131099949;
        /**尺寸 4dp*/
        public static int dp4 = 2131099974;
        /**尺寸 40dp*/
        public static int dp40 = 2131099976;
        /**尺寸 400dp*/
        public static int dp400 = 2131099978;
        /**尺寸 40.5dp*/
        public static int dp40_5 = 2131099977;
        /**尺寸 41dp*/
        public static int dp41 = 2131099979;
        /**尺寸 41.5dp*/
        public static int dp41_5 = 2131099980;
        /**尺寸 42dp*/
        public static int dp42 = 2131099981;
        /**尺寸 42.5dp*/
        public static int dp42_5 = 2131099982;
        /**尺寸 43dp*/
        public static int dp43 = 2131099983;
        /**尺寸 43.5dp*/
        public static int dp43_5 = 2131099984;
        /**尺寸 44dp*/
        public static int dp44 = 2131099985;
        /**尺寸 44.5dp*/
        public static int dp44_5 = 2131099986;
        /**尺寸 45dp*/
        public static int dp45 = 2131099987;
        /**尺寸 45.5dp*/
        public static int dp45_5 = 2131099988;
        /**尺寸 46dp*/
        public static int dp46 = 2131099989;
        /**尺寸 46.5dp*/
        public static int dp46_5 = 2131099990;
        /**尺寸 47dp*/
        public static int dp47 = 2131099991;
        /**尺寸 47.5dp*/
        public static int dp47_5 = 2131099992;
        /**尺寸 48dp*/
        public static int dp48 = 2131099993;
        /**尺寸 48.5dp*/
        public static int dp48_5 = 2131099994;
        /**尺寸 49dp*/
        public static int dp49 = 2131099995;
        /**尺寸 49.5dp*/
        public static int dp49_5 = 2131099996;
        /**尺寸 4.5dp*/
        public static int dp4_5 = 2131099975;
        /**尺寸 50dp*/
        public static int dp50 = 2131099999;
        /**尺寸 500dp*/
        public static int dp500 = 2131100001;
        /**尺寸 50.5dp*/
        public static int dp50_5 = 2131100000;
        /**尺寸 51dp*/
        public static int dp51 = 2131100002;
        /**尺寸 51.5dp*/
        public static int dp51_5 = 2131100003;
        /**尺寸 52dp*/
        public static int dp52 = 2131100004;
        /**尺寸 52.5dp*/
        public static int dp52_5 = 2131100005;
        /**尺寸 53dp*/
        public static int dp53 = 2131100006;
        /**尺寸 53.5dp*/
        public static int dp53_5 = 2131100007;
        /**尺寸 54dp*/
        public static int dp54 = 2131100008;
        /**尺寸 54.5dp*/
        public static int dp54_5 = 2131100009;
        /**尺寸 55dp*/
        public static int dp55 = 2131100010;
        /**尺寸 55.5dp*/
        public static int dp55_5 = 2131100011;
        /**尺寸 56dp*/
        public static int dp56 = 2131100012;
        /**尺寸 56.5dp*/
        public static int dp56_5 = 2131100013;
        /**尺寸 57dp*/
        public static int dp57 = 2131100014;
        /**尺寸 57.5dp*/
        public static int dp57_5 = 2131100015;
        /**尺寸 58dp*/
        public static int dp58 = 2131100016;
        /**尺寸 58.5dp*/
        public static int dp58_5 = 2131100017;
        /**尺寸 59dp*/
        public static int dp59 = 2131100018;
        /**尺寸 59.5dp*/
        public static int dp59_5 = 2131100019;
        /**尺寸 5.0dp*/
        public static int dp5_0 = 2131099997;
        /**尺寸 5.5dp*/
        public static int dp5_5 = 2131099998;
        /**尺寸 6dp*/
        public static int dp6 = 2131100020;
        /**尺寸 60dp*/
        public static int dp60 = 2131100022;
        /**尺寸 60.5dp*/
        public static int dp60_5 = 2131100023;
        /**尺寸 61dp*/
        public static int dp61 = 2131100024;
        /**尺寸 61.5dp*/
        public static int dp61_5 = 2131100025;
        /**尺寸 62dp*/
        public static int dp62 = 2131100026;
        /**尺寸 62.5dp*/
        public static int dp62_5 = 2131100027;
        /**尺寸 63dp*/
        public static int dp63 = 2131100028;
        /**尺寸 63.5dp*/
        public static int dp63_5 = 2131100029;
        /**尺寸 64dp*/
        public static int dp64 = 2131100030;
        /**尺寸 64.5dp*/
        public static int dp64_5 = 2131100031;
        /**尺寸 65dp*/
        public static int dp65 = 2131100032;
        /**尺寸 65.5dp*/
        public static int dp65_5 = 2131100033;
        /**尺寸 66dp*/
        public static int dp66 = 2131100034;
        /**尺寸 66.5dp*/
        public static int dp66_5 = 2131100035;
        /**尺寸 67dp*/
        public static int dp67 = 2131100036;
        /**尺寸 67.5dp*/
        public static int dp67_5 = 2131100037;
        /**尺寸 68dp*/
        public static int dp68 = 2131100038;
        /**尺寸 68.5dp*/
        public static int dp68_5 = 2131100039;
        /**尺寸 69dp*/
        public static int dp69 = 2131100040;
        /**尺寸 69.5dp*/
        public static int dp69_5 = 2131100041;
        /**尺寸 6.5dp*/
        public static int dp6_5 = 2131100021;
        /**尺寸 7dp*/
        public static int dp7 = 2131100042;
        /**尺寸 70dp*/
        public static int dp70 = 2131100044;
        /**尺寸 70.5dp*/
        public static int dp70_5 = 2131100045;
        /**尺寸 71dp*/
        public static int dp71 = 2131100046;
        /**尺寸 71.5dp*/
        public static int dp71_5 = 2131100047;
        /**尺寸 72dp*/
        public static int dp72 = 2131100048;
        /**尺寸 72.5dp*/
        public static int dp72_5 = 2131100049;
        /**尺寸 73dp*/
        public static int dp73 = 2131100050;
        /**尺寸 73.5dp*/
        public static int dp73_5 = 2131100051;
        /**尺寸 74dp*/
        public static int dp74 = 2131100052;
        /**尺寸 74.5dp*/
        public static int dp74_5 = 2131100053;
        /**尺寸 75dp*/
        public static int dp75 = 2131100054;
        /**尺寸 75.5dp*/
        public static int dp75_5 = 2131100055;
        /**尺寸 76dp*/
        public static int dp76 = 2131100056;
        /**尺寸 76.5dp*/
        public static int dp76_5 = 2131100057;
        /**尺寸 77dp*/
        public static int dp77 = 2131100058;
        /**尺寸 77.5dp*/
        public static int dp77_5 = 2131100059;
        /**尺寸 78dp*/
        public static int dp78 = 2131100060;
        /**尺寸 78.5dp*/
        public static int dp78_5 = 2131100061;
        /**尺寸 79dp*/
        public static int dp79 = 2131100062;
        /**尺寸 79.5dp*/
        public static int dp79_5 = 2131100063;
        /**尺寸 7.5dp*/
        public static int dp7_5 = 2131100043;
        /**尺寸 8dp*/
        public static int dp8 = 2131100064;
        /**尺寸 80dp*/
        public static int dp80 = 2131100066;
        /**尺寸 80.5dp*/
        public static int dp80_5 = 2131100067;
        /**尺寸 81dp*/
        public static int dp81 = 2131100068;
        /**尺寸 81.5dp*/
        public static int dp81_5 = 2131100069;
        /**尺寸 82dp*/
        public static int dp82 = 2131100070;
        /**尺寸 82.5dp*/
        public static int dp82_5 = 2131100071;
        /**尺寸 83dp*/
        public static int dp83 = 2131100072;
        /**尺寸 83.5dp*/
        public static int dp83_5 = 2131100073;
        /**尺寸 84dp*/
        public static int dp84 = 2131100074;
        /**尺寸 84.5dp*/
        public static int dp84_5 = 2131100075;
        /**尺寸 85dp*/
        public static int dp85 = 2131100076;
        /**尺寸 85.5dp*/
        public static int dp85_5 = 2131100077;
        /**尺寸 86dp*/
        public static int dp86 = 2131100078;
        /**尺寸 86.5dp*/
        public static int dp86_5 = 2131100079;
        /**尺寸 87dp*/
        public static int dp87 = 2131100080;
        /**尺寸 87.5dp*/
        public static int dp87_5 = 2131100081;
        /**尺寸 88dp*/
        public static int dp88 = 2131100082;
        /**尺寸 88.5dp*/
        public static int dp88_5 = 2131100083;
        /**尺寸 89dp*/
        public static int dp89 = 2131100084;
        /**尺寸 89.5dp*/
        public static int dp89_5 = 2131100085;
        /**尺寸 8.5dp*/
        public static int dp8_5 = 2131100065;
        /**尺寸 9dp*/
        public static int dp9 = 2131100086;
        /**尺寸 90dp*/
        public static int dp90 = 2131100088;
        /**尺寸 90.5dp*/
        public static int dp90_5 = 2131100089;
        /**尺寸 91dp*/
        public static int dp91 = 2131100090;
        /**尺寸 91.5dp*/
        public static int dp91_5 = 2131100091;
        /**尺寸 92dp*/
        public static int dp92 = 2131100092;
        /**尺寸 92.5dp*/
        public static int dp92_5 = 2131100093;
        /**尺寸 93dp*/
        public static int dp93 = 2131100094;
        /**尺寸 93.5dp*/
        public static int dp93_5 = 2131100095;
        /**尺寸 94dp*/
        public static int dp94 = 2131100096;
        /**尺寸 94.5dp*/
        public static int dp94_5 = 2131100097;
        /**尺寸 95dp*/
        public static int dp95 = 2131100098;
        /**尺寸 95.5dp*/
        public static int dp95_5 = 2131100099;
        /**尺寸 96dp*/
        public static int dp96 = 2131100100;
        /**尺寸 96.5dp*/
        public static int dp96_5 = 2131100101;
        /**尺寸 97dp*/
        public static int dp97 = 2131100102;
        /**尺寸 97.5dp*/
        public static int dp97_5 = 2131100103;
        /**尺寸 98dp*/
        public static int dp98 = 2131100104;
        /**尺寸 98.5dp*/
        public static int dp98_5 = 2131100105;
        /**尺寸 99dp*/
        public static int dp99 = 2131100106;
        /**尺寸 99.5dp*/
        public static int dp99_5 = 2131100107;
        /**尺寸 9.5dp*/
        public static int dp9_5 = 2131100087;
        /**大字体*/
        public static int font_big = 2131100114;
        /**最大字体*/
        public static int font_large = 2131100115;
        /**一般字体*/
        public static int font_normal = 2131100116;
        public static int gudieview_heigh = 2131100117;
        public static int gudieview_width = 2131100118;
        public static int height_title = 2131100119;

        private dimen() {}
    }
    public static final class drawable {
        public static int bg_btn_primary_rcl = 2131165276;
        public static int bg_btn_restore = 2131165277;
        public static int bg_common_loading = 2131165278;
        public static int bg_dialog_round = 2131165279;
        public static int bg_sfj_chip = 2131165280;
        public static int bg_spinner = 2131165281;
        public static int bg_update_toast = 2131165282;
        public static int bg_xieyi = 2131165283;
        public static int bg_xieyi_title = 2131165284;
        public static int btn_bg_main_color_rcl = 2131165287;
        public static int btn_update_version = 2131165288;
        public static int btn_update_version_blue = 2131165289;
        public static int btn_update_version_left = 2131165290;
        public static int btn_update_version_right = 2131165291;
        public static int common_image_progress = 2131165292;
        public static int common_refresh_progress = 2131165293;
        public static int edit_bg = 2131165300;
        public static int icon_dropdown = 2131165304;

        private drawable() {}
    }
    public static final class id {
        public static int ad_img = 2131230749;
        public static int btnBackNew = 2131230761;
        public static int btnClear = 2131230762;
        public static int btnClose = 2131230763;
        public static int btnClosePhoto = 2131230764;
        public static int btnDelete = 2131230765;
        public static int btnDoLogin = 2131230766;
        public static int btnEdit = 2131230767;
        public static int btnFanzhuan = 2131230768;
        public static int btnFav = 2131230769;
        public static int btnGen = 2131230770;
        public static int btnGenImage = 2131230771;
        public static int btnGeren = 2131230772;
        public static int btnGezi = 2131230773;
        public static int btnGezi1 = 2131230774;
        public static int btnGezi2 = 2131230775;
        public static int btnGezi3 = 2131230776;
        public static int btnGezi4 = 2131230777;
        public static int btnGezi5 = 2131230778;
        public static int btnGoLeft = 2131230779;
        public static int btnGoLeftLandscape = 2131230780;
        public static int btnGoRight = 2131230781;
        public static int btnGoRightLandscape = 2131230782;
        public static int btnLogin = 2131230783;
        public static int btnLogout = 2131230784;
        public static int btnNewJizi = 2131230785;
        public static int btnPaizhao = 2131230786;
        public static int btnPhoto = 2131230787;
        public static int btnSaveZoom = 2131230788;
        public static int btnShare = 2131230789;
        public static int btnVip = 2131230790;
        public static int btnVip2 = 2131230791;
        public static int btnXuanze = 2131230792;
        public static int btnYuantie = 2131230793;
        public static int btnZoomBack = 2131230794;
        public static int btnZoomReset = 2131230795;
        public static int btn_agreement_agree = 2131230796;
        public static int btn_agreement_refuse = 2131230797;
        public static int btn_agreement_view = 2131230798;
        public static int btn_cancel = 2131230799;
        public static int btn_function = 2131230800;
        public static int btn_layout = 2131230801;
        public static int btn_update = 2131230802;
        public static int btn_xz_left = 2131230803;
        public static int btn_xz_right = 2131230804;
        public static int buttonLayout = 2131230805;
        public static int buttonLayout2 = 2131230806;
        public static int cancel_tv = 2131230808;
        public static int cbQudise = 2131230809;
        public static int cbSq = 2131230810;
        public static int cb_ignore = 2131230811;
        public static int center_layout = 2131230814;
        public static int ckbAgree = 2131230819;
        public static int ckbAgreeVip = 2131230820;
        public static int ckbAgreeVip2 = 2131230821;
        public static int cl_select = 2131230822;
        public static int clear_tv = 2131230823;
        public static int cv_view_03 = 2131230835;
        public static int etn_content = 2131230850;
        public static int fl_function = 2131230859;
        public static int fragment_container_viewpager = 2131230863;
        public static int fragment_content = 2131230864;
        public static int fragment_menu = 2131230865;
        public static int glLeft = 2131230867;
        public static int glRight = 2131230868;
        public static int glTop = 2131230869;
        public static int glVertical31 = 2131230870;
        public static int glVertical32 = 2131230871;
        public static int glVerticalCenter = 2131230872;
        public static int guideGroup = 2131230877;
        public static int image = 2131230884;
        public static int imgMenuDuilian = 2131230885;
        public static int imgMenuFind = 2131230886;
        public static int imgMenuJizi = 2131230887;
        public static int imgMenuZitie = 2131230888;
        public static int iv_back = 2131230893;
        public static int iv_check = 2131230894;
        public static int iv_function = 2131230895;
        public static int iv_head = 2131230896;
        public static int iv_head2 = 2131230897;
        public static int iv_logo = 2131230898;
        public static int iv_pic = 2131230899;
        public static int iv_pic_big = 2131230900;
        public static int layAddVip = 2131230903;
        public static int layBgColor = 2131230904;
        public static int layBtnGenImage = 2131230905;
        public static int layBtnLogin = 2131230906;
        public static int layBtnZoom = 2131230907;
        public static int layBtnZoomSave = 2131230908;
        public static int layBtns = 2131230909;
        public static int layBtns2 = 2131230910;
        public static int layChange = 2131230911;
        public static int layChangeDialog = 2131230912;
        public static int layDuilian = 2131230913;
        public static int layFontSelect = 2131230914;
        public static int layForm = 2131230915;
        public static int layGezi = 2131230916;
        public static int layHeng = 2131230917;
        public static int layImg = 2131230918;
        public static int layJiaocheng = 2131230919;
        public static int layMain = 2131230920;
        public static int layMenu = 2131230921;
        public static int layMenuDuilian = 2131230922;
        public static int layMenuFind = 2131230923;
        public static int layMenuJizi = 2131230924;
        public static int layMenuOut = 2131230925;
        public static int layMenuZitie = 2131230926;
        public static int layNoVip = 2131230927;
        public static int layOutPhoto = 2131230928;
        public static int layPerNotice = 2131230929;
        public static int layPhoto = 2131230930;
        public static int laySelect = 2131230931;
        public static int laySelectLandscape = 2131230932;
        public static int laySelectOut = 2131230933;
        public static int laySelectOutLandscape = 2131230934;
        public static int laySfjSelected = 2131230935;
        public static int laySplitNum = 2131230936;
        public static int layTouming = 2131230937;
        public static int layUpdateToast = 2131230938;
        public static int layUser = 2131230939;
        public static int layVip = 2131230940;
        public static int layWd = 2131230941;
        public static int layXuanzhuan = 2131230942;
        public static int layYinsi = 2131230943;
        public static int layZhezhao = 2131230944;
        public static int layZhezhao2 = 2131230945;
        public static int layZoomBtns = 2131230946;
        public static int lay_pic = 2131230947;
        public static int layback = 2131230948;
        public static int laylishi = 2131230949;
        public static int lblBeijing = 2131230950;
        public static int lblFont = 2131230951;
        public static int lblHeng = 2131230952;
        public static int lblShang = 2131230953;
        public static int lblXia = 2131230954;
        public static int line = 2131230956;
        public static int ll_bottom = 2131230962;
        public static int ll_cancel = 2131230963;
        public static int ll_click = 2131230964;
        public static int ll_main = 2131230965;
        public static int ll_qq_friend = 2131230966;
        public static int ll_qq_space = 2131230967;
        public static int ll_share = 2131230968;
        public static int ll_wx_circle = 2131230969;
        public static int ll_wx_friend = 2131230970;
        public static int ll_xuan_friend = 2131230971;
        public static int luokuanLayout = 2131230977;
        public static int luokuanTopLayout = 2131230978;
        public static int nav_tablayout = 2131230986;
        public static int normal = 2131230990;
        public static int pager = 2131230998;
        public static int pb_progress = 2131231003;
        public static int rclRecordList = 2131231010;
        public static int rcl_data = 2131231011;
        public static int rcl_list = 2131231012;
        public static int rcl_order_list = 2131231013;
        public static int rl_cancel = 2131231019;
        public static int rl_progress = 2131231020;
        public static int rl_tag = 2131231021;
        public static int rl_title = 2131231022;
        public static int rlv_data = 2131231023;
        public static int rootLayout = 2131231024;
        public static int rv_history = 2131231027;
        public static int scroll = 2131231032;
        public static int scview = 2131231037;
        public static int skTouming = 2131231054;
        public static int skXuanzhuan = 2131231055;
        public static int sl_history = 2131231056;
        public static int spBeijing = 2131231062;
        public static int spFont = 2131231063;
        public static int spFontLuokuan = 2131231064;
        public static int spFontNeirong = 2131231065;
        public static int spFontSelect = 2131231066;
        public static int spLieshu = 2131231067;
        public static int spPaddingBottom = 2131231068;
        public static int spPaddingRight = 2131231069;
        public static int spShufajia = 2131231070;
        public static int spSplitNum = 2131231071;
        public static int svXieyi = 2131231087;
        public static int sv_input = 2131231088;
        public static int text_tv = 2131231100;
        public static int titleBar = 2131231106;
        public static int top = 2131231109;
        public static int tvCameraPermissionOff = 2131231117;
        public static int tvCameraPermissionOn = 2131231118;
        public static int tv_Version = 2131231119;
        public static int tv_about_info = 2131231120;
        public static int tv_agreement_message = 2131231121;
        public static int tv_agreement_title = 2131231122;
        public static int tv_check_result = 2131231123;
        public static int tv_content = 2131231124;
        public static int tv_delete_history = 2131231125;
        public static int tv_info = 2131231126;
        public static int tv_lieshu_title = 2131231127;
        public static int tv_logout = 2131231128;
        public static int tv_name = 2131231129;
        public static int tv_name2 = 2131231130;
        public static int tv_order_no = 2131231131;
        public static int tv_pay_at = 2131231132;
        public static int tv_payment_record = 2131231133;
        public static int tv_payment_record2 = 2131231134;
        public static int tv_permission_setting = 2131231135;
        public static int tv_pinyin = 2131231136;
        public static int tv_price = 2131231137;
        public static int tv_save = 2131231139;
        public static int tv_select = 2131231140;
        public static int tv_share = 2131231141;
        public static int tv_tips = 2131231142;
        public static int tv_title = 2131231143;
        public static int tv_title_name = 2131231144;
        public static int tv_zi = 2131231145;
        public static int txtAgree = 2131231146;
        public static int txtCancel = 2131231147;
        public static int txtCoupletTip = 2131231148;
        public static int txtDisagree = 2131231149;
        public static int txtHeng = 2131231150;
        public static int txtJiaocheng = 2131231151;
        public static int txtJiaodu = 2131231152;
        public static int txtJiaoduLbl = 2131231153;
        public static int txtLoading = 2131231154;
        public static int txtLuokuan = 2131231155;
        public static int txtMenuDuilian = 2131231156;
        public static int txtMenuFind = 2131231157;
        public static int txtMenuJizi = 2131231158;
        public static int txtMenuZitie = 2131231159;
        public static int txtNeirong = 2131231160;
        public static int txtNotice = 2131231161;
        public static int txtPerContent = 2131231162;
        public static int txtPerTitle = 2131231163;
        public static int txtShang = 2131231164;
        public static int txtTime = 2131231165;
        public static int txtTitle = 2131231166;
        public static int txtUpdateToast = 2131231167;
        public static int txtVipStatus = 2131231168;
        public static int txtVipXieyi = 2131231169;
        public static int txtVipXieyi2 = 2131231170;
        public static int txtXia = 2131231171;
        public static int txtYingsi = 2131231172;
        public static int txtZoomTip = 2131231173;
        public static int vip1 = 2131231180;
        public static int vip1_2 = 2131231181;
        public static int vip2 = 2131231182;
        public static int vip2_2 = 2131231183;
        public static int vip3 = 2131231184;
        public static int vip3_2 = 2131231185;
        public static int vipGroup = 2131231186;
        public static int vipGroup2 = 2131231187;
        public static int webView = 2131231189;
        public static int white = 2131231190;
        public static int zoomView = 2131231195;

        private id() {}
    }
    public static final class layout {
        public static int activity_about_us = 2131427356;
        public static int activity_check_big_image = 2131427357;
        public static int activity_home = 2131427358;
        public static int activity_imagepager = 2131427359;
        public static int activity_order_list = 2131427360;
        public static int activity_practice_webview = 2131427361;
        public static int activity_search_list = 2131427362;
        public static int activity_setting = 2131427363;
        public static int activity_user_center = 2131427364;
        public static int common_permission_notice = 2131427366;
        public static int common_progress = 2131427367;
        public static int common_switch_bar = 2131427368;
        public static int community_header = 2131427369;
        public static int custom_title = 2131427370;
        public static int dialog_agreement = 2131427385;
        public static int dialog_del_all_search = 2131427386;
        public static int dialog_share = 2131427387;
        public static int dialog_update = 2131427388;
        public static int fav_list = 2131427389;
        public static int footer_view = 2131427390;
        public static int fragment_changezi = 2131427391;
        public static int fragment_duilian = 2131427392;
        public static int fragment_gezi = 2131427393;
        public static int fragment_login = 2131427394;
        public static int fragment_paizhao = 2131427395;
        public static int fragment_shici = 2131427396;
        public static int fragment_vip = 2131427397;
        public static int fragment_zitie_webview = 2131427398;
        public static int item_changezi_list = 2131427399;
        public static int item_font_data = 2131427400;
        public static int item_font_data_vertical = 2131427401;
        public static int item_history_list = 2131427402;
        public static int item_order_list = 2131427403;
        public static int item_pager_image = 2131427404;
        public static int item_record = 2131427405;
        public static int item_search_list = 2131427406;

        private layout() {}
    }
    public static final class mipmap {
        public static int bar_back_t = 2131492864;
        public static int beijing1 = 2131492865;
        public static int beijing2 = 2131492866;
        public static int beijing3 = 2131492867;
        public static int beijing4 = 2131492868;
        public static int beijing5 = 2131492869;
        public static int beijing6 = 2131492870;
        public static int beijing7 = 2131492871;
        public static int beijing8 = 2131492872;
        public static int bg = 2131492873;
        public static int bg_jizi_jiaocheng = 2131492874;
        public static int check_pay_way_n = 2131492875;
        public static int check_pay_way_s = 2131492876;
        public static int gezi1 = 2131492877;
        public static int gezi2 = 2131492878;
        public static int gezi3 = 2131492879;
        public static int gezi4 = 2131492880;
        public static int gezi5 = 2131492881;
        public static int ic_launcher = 2131492882;
        public static int icon_add_vip = 2131492883;
        public static int icon_btn_back_jizi_list = 2131492884;
        public static int icon_btn_check = 2131492885;
        public static int icon_btn_completed = 2131492886;
        public static int icon_btn_fanzhuan = 2131492887;
        public static int icon_btn_fanzhuan_off = 2131492888;
        public static int icon_btn_fav_off = 2131492889;
        public static int icon_btn_fav_on = 2131492890;
        public static int icon_btn_geren = 2131492891;
        public static int icon_btn_login = 2131492892;
        public static int icon_btn_login_long = 2131492893;
        public static int icon_btn_logout = 2131492894;
        public static int icon_btn_new_jizi = 2131492895;
        public static int icon_btn_reward = 2131492896;
        public static int icon_btn_reward_large = 2131492897;
        public static int icon_btn_save = 2131492898;
        public static int icon_btn_save_off = 2131492899;
        public static int icon_btn_save_short_off = 2131492900;
        public static int icon_btn_save_short_on = 2131492901;
        public static int icon_btn_save_small = 2131492902;
        public static int icon_btn_search_list = 2131492903;
        public static int icon_btn_share = 2131492904;
        public static int icon_btn_share_friend = 2131492905;
        public static int icon_btn_share_friend_large = 2131492906;
        public static int icon_btn_share_friend_long = 2131492907;
        public static int icon_btn_share_friend_long_off = 2131492908;
        public static int icon_btn_share_off = 2131492909;
        public static int icon_btn_share_small = 2131492910;
        public static int icon_btn_share_small_off = 2131492911;
        public static int icon_btn_vip = 2131492912;
        public static int icon_btn_yuantie = 2131492913;
        public static int icon_btn_yuantie_off = 2131492914;
        public static int icon_btn_zoom_big = 2131492915;
        public static int icon_btn_zoom_save = 2131492916;
        public static int icon_btn_zoom_small = 2131492917;
        public static int icon_carema = 2131492918;
        public static int icon_close_gezi = 2131492919;
        public static int icon_closex = 2131492920;
        public static int icon_dropdown = 2131492921;
        public static int icon_gezi = 2131492922;
        public static int icon_gezi1 = 2131492923;
        public static int icon_gezi2 = 2131492924;
        public static int icon_gezi3 = 2131492925;
        public static int icon_gezi4 = 2131492926;
        public static int icon_gezi5 = 2131492927;
        public static int icon_gezi_off = 2131492928;
        public static int icon_share_circle_friends = 2131492929;
        public static int icon_share_wechat_circle = 2131492930;
        public static int icon_xz_left = 2131492931;
        public static int icon_xz_right = 2131492932;
        public static int jizi_jiaocheng = 2131492933;
        public static int logo_new = 2131492934;
        public static int logo_new_ = 2131492935;
        public static int menu_find = 2131492936;
        public static int menu_find_on = 2131492937;
        public static int menu_jizi = 2131492938;
        public static int menu_jizi_on = 2131492939;
        public static int mlogo = 2131492940;
        public static int null_img_holder = 2131492941;
        public static int tabbar_duilian = 2131492942;
        public static int tabbar_home = 2131492943;
        public static int tabbar_home_on = 2131492944;
        public static int tabbar_jizi = 2131492945;
        public static int tabbar_jizi_on = 2131492946;
        public static int tabbar_product = 2131492947;
        public static int wechat_pay = 2131492948;

        private mipmap() {}
    }
    public static final class string {
        public static int app_name = 2131558439;

        private string() {}
    }
    public static final class style {
        public static int AppTheme = 2131623942;
        public static int KDialogTheme = 2131624136;
        public static int LineVertical = 2131624137;
        public static int MyDialogStyle = 2131624138;
        public static int common_progress_dialog = 2131624437;
        public static int wrap_content_style = 2131624438;

        private style() {}
    }
    public static final class styleable {
        public static int[] AnimaImageView = {2130903091};
        public static int[] CommonTitleBar = {2130903101, 2130903426, 2130903427, 2130903518, 2130903519, 2130903721};
        public static int[] ExpandTextView = {2130903607};
        public static int[] KFlowLayout = {2130903425, 2130903728};
        public static int[] MaxHeightView = {2130903464, 2130903465};
        public static int[] PagerSlidingTabStrip = {2130903497, 2130903498, 2130903499, 2130903500, 2130903501,
                2130903502, 2130903503, 2130903504, 2130903505, 2130903506, 2130903507};
        public static int[] PraiseListView = {2130903326, 2130903327};
        public static int[] ProgressWheel = {2130903445, 2130903446, 2130903447, 2130903448, 2130903449, 2130903450,
                2130903451, 2130903452, 2130903453, 2130903454};
        public static int[] PwdTextView = {2130903109, 2130903508, 2130903509, 2130903510};
        public static int[] SnapUpCountDownTimerView = {2130903735};
        public static int[] SwitchButton = {2130903330, 2130903331, 2130903332, 2130903333, 2130903334, 2130903335,
                2130903336, 2130903337, 2130903338, 2130903339, 2130903340, 2130903341, 2130903342, 2130903343,
                2130903344, 2130903345, 2130903346, 2130903347, 2130903348, 2130903349};
        public static int[] WaterWaveProgress = {2130903278, 2130903461, 2130903490, 2130903491, 2130903494, 2130903495,
                2130903496, 2130903609, 2130903610, 2130903693, 2130903737, 2130903738};
        public static int[] titleView = {2130903428, 2130903520, 2130903717};

        public static int AnimaImageView_auto_play;
        public static int CommonTitleBar_baseStyle;
        public static int CommonTitleBar_leftBtnIcon = 1;
        public static int CommonTitleBar_leftBtnTxt = 2;
        public static int CommonTitleBar_rightBtnIcon = 3;
        public static int CommonTitleBar_rightBtnTxt = 4;
        public static int CommonTitleBar_titleTxt = 5;
        public static int ExpandTextView_showLines;
        public static int KFlowLayout_left;
        public static int KFlowLayout_top = 1;
        public static int MaxHeightView_mhv_HeightDimen = 0;
        public static int MaxHeightView_mhv_HeightRatio = 1;
        public static int PagerSlidingTabStrip_pstsDividerColor = 0;
        public static int PagerSlidingTabStrip_pstsDividerPadding = 1;
        public static int PagerSlidingTabStrip_pstsIndicatorColor = 2;
        public static int PagerSlidingTabStrip_pstsIndicatorHeight = 3;
        public static int PagerSlidingTabStrip_pstsScrollOffset = 4;
        public static int PagerSlidingTabStrip_pstsShouldExpand = 5;
        public static int PagerSlidingTabStrip_pstsTabBackground = 6;
        public static int PagerSlidingTabStrip_pstsTabPaddingLeftRight = 7;
        public static int PagerSlidingTabStrip_pstsTextAllCaps = 8;
        public static int PagerSlidingTabStrip_pstsUnderlineColor = 9;
        public static int PagerSlidingTabStrip_pstsUnderlineHeight = 10;
        public static int PraiseListView_item_color = 0;
        public static int PraiseListView_item_selector_color = 1;
        public static int ProgressWheel_matProg_barColor = 0;
        public static int ProgressWheel_matProg_barSpinCycleTime = 1;
        public static int ProgressWheel_matProg_barWidth = 2;
        public static int ProgressWheel_matProg_circleRadius = 3;
        public static int ProgressWheel_matProg_fillRadius = 4;
        public static int ProgressWheel_matProg_linearProgress = 5;
        public static int ProgressWheel_matProg_progressIndeterminate = 6;
        public static int ProgressWheel_matProg_rimColor = 7;
        public static int ProgressWheel_matProg_rimWidth = 8;
        public static int ProgressWheel_matProg_spinSpeed = 9;
        public static int PwdTextView_border_color = 0;
        public static int PwdTextView_psw_color = 1;
        public static int PwdTextView_psw_count = 2;
        public static int PwdTextView_psw_size = 3;
        public static int SnapUpCountDownTimerView_viewSize;
        public static int SwitchButton_kswAnimationDuration = 0;
        public static int SwitchButton_kswBackColor = 1;
        public static int SwitchButton_kswBackDrawable = 2;
        public static int SwitchButton_kswBackMeasureRatio = 3;
        public static int SwitchButton_kswBackRadius = 4;
        public static int SwitchButton_kswFadeBack = 5;
        public static int SwitchButton_kswTextMarginH = 6;
        public static int SwitchButton_kswTextOff = 7;
        public static int SwitchButton_kswTextOn = 8;
        public static int SwitchButton_kswThumbColor = 9;
        public static int SwitchButton_kswThumbDrawable = 10;
        public static int SwitchButton_kswThumbHeight = 11;
        public static int SwitchButton_kswThumbMargin = 12;
        public static int SwitchButton_kswThumbMarginBottom = 13;
        public static int SwitchButton_kswThumbMarginLeft = 14;
        public static int SwitchButton_kswThumbMarginRight = 15;
        public static int SwitchButton_kswThumbMarginTop = 16;
        public static int SwitchButton_kswThumbRadius = 17;
        public static int SwitchButton_kswThumbWidth = 18;
        public static int SwitchButton_kswTintColor = 19;
        public static int WaterWaveProgress_fontSize;
        public static int WaterWaveProgress_maxProgress = 1;
        public static int WaterWaveProgress_progress = 2;
        public static int WaterWaveProgress_progress2WaterWidth = 3;
        public static int WaterWaveProgress_progressBgColor = 4;
        public static int WaterWaveProgress_progressColor = 5;
        public static int WaterWaveProgress_progressWidth = 6;
        public static int WaterWaveProgress_showNumerical = 7;
        public static int WaterWaveProgress_showProgress = 8;
        public static int WaterWaveProgress_textColor = 9;
        public static int WaterWaveProgress_waterWaveBgColor = 10;
        public static int WaterWaveProgress_waterWaveColor = 11;
        public static int titleView_leftImg = 0;
        public static int titleView_rightImg = 1;
        public static int titleView_titleText = 2;

        private styleable() {}
    }
    public static final class xml {
        public static int file_paths = 2131755008;
        public static int network_config = 2131755009;

        private xml() {}
    }
}
