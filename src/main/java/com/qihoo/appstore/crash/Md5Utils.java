package com.qihoo.appstore.crash;

import com.qihoo.appstore.common.utils.HashUtils;

class Md5Utils {

    static String md5(String s) {
        return HashUtils.hash(s);
    }
}
