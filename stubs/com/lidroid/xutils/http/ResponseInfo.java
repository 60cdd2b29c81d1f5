// Stand-in for xUtils' ResponseInfo: the answer handed to a successful HttpUtils request (no caller reads it).
package com.lidroid.xutils.http;

public class ResponseInfo<T> {
}
