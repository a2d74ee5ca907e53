package com.miririx.baodai.api;

import c.a.l;

import com.miririx.baodai.entity.ImageResultEntity;
import com.miririx.baodai.entity.RequestEntity;

import e.b_2;
import e.s.a_2;
import e.s.i;
import e.s.u;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

/**
 * 网络操作服务
 *
 */

public interface ApiService {
    /**
     * 通信接口
     *
     * @param data 请求数据
     * @return Call
     */
    @e.s.l("mobile")
    b_2<ResponseBody> postRequest(@a_2 RequestEntity data);

    /**
     * 下载文件
     *
     * @param imgUrl 图片地址
     */
    @e.s.e_2
    l<ResponseBody> fetchUrl(@u String imgUrl);

    /**
     * 识别身份证
     */
    @i({
            "Authorization:APPCODE YOUR_APPCODE",
            "Content-Type: application/json",
    })
    @e.s.l
    l<ImageResultEntity> recognizeImage(@u String url, @a_2 RequestBody file);
}
