package com.miririx.baodai.api;

import io.reactivex.Observable;

import com.miririx.baodai.entity.ImageResultEntity;
import com.miririx.baodai.entity.RequestEntity;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Url;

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
    @POST("mobile")
    Call<ResponseBody> postRequest(@Body RequestEntity data);

    /**
     * 下载文件
     *
     * @param imgUrl 图片地址
     */
    @GET
    Observable<ResponseBody> fetchUrl(@Url String imgUrl);

    /**
     * 识别身份证
     */
    @Headers({
            "Authorization:APPCODE YOUR_APPCODE",
            "Content-Type: application/json",
    })
    @POST
    Observable<ImageResultEntity> recognizeImage(@Url String url, @Body RequestBody file);
}
