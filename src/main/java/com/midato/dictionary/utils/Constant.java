/*
 * Groups the app's request addresses as constants; fields in an interface are implicitly public,
 * static and final, so they are read as Constant.UrlConstant.X.
 */
package com.midato.dictionary.utils;

public interface Constant {

    /**
     * 请求地址url常量
     */
    public interface UrlConstant {
        /**
         * Most addresses are PREFIX plus a file name. Those containing "_a.php" are the ones
         * HttpHelper's SecurityInterceptor signs, while AppJiziUpload.php, duilian.json and the
         * record addresses go out unsigned.
         */
        String PREFIX = "https://andapp.site.example/";
        String IMAGESMORE_URL = PREFIX + "AppImagesMore2_a.php";

        // 对联
        String UPLOAD_JIZI_URL = PREFIX + "AppJiziUpload.php";
        String DUILIAN_LIBRARY_URL = PREFIX + "duilian.json";
        String SHICI_URL = PREFIX + "AppShici31_a.php";
        String UP_IMG_URL = "https://ios.site.example/AppUp_img_a.php";

        String DUILIAN_URL = PREFIX + "AppDuilian_a.php";
        String DANGE_URL = PREFIX + "Appjizi_dange_a.php";
        String DANGE3_URL = PREFIX + "Appjizi_dange31_a.php";
        String RECORD_LIST_URL = "https://wxapp-a.site.example/storm.php/record_list_ios";

        String RECORD_INFO_URL = "https://wxapp-a.site.example/storm.php/record_info";

        String SAVE_RECORD_URL = "https://wxapp-a.site.example/storm.php/save_record";

    }


}
