package com.jalbeza.app.fireworks_lock_screen.mail;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The mail API: one POST whose JSON body names to, subject and message.
 */
public interface MailService {
    @POST("send")
    Call<ResponseBody> sendMail(@Body RequestBody body);
}
