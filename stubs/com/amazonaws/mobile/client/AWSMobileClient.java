// Stand-in for the AWS Mobile Client sign-in: initialize() completes at once and the client hands
// out fixed stand-in credentials, so Polly requests can be presigned.
package com.amazonaws.mobile.client;

import android.content.Context;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;

public class AWSMobileClient implements AWSCredentialsProvider {
    private static AWSMobileClient instance;

    public static synchronized AWSMobileClient getInstance() {
        if (instance == null) {
            instance = new AWSMobileClient();
        }
        return instance;
    }

    public void initialize(Context context, Callback<UserStateDetails> callback) {
        callback.onResult(new UserStateDetails());
    }

    @Override
    public AWSCredentials getCredentials() {
        return new BasicAWSCredentials("standin", "standin");
    }

    @Override
    public void refresh() {
    }
}
