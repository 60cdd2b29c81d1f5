// Stand-in for the AWS Mobile Client sign-in state (a type only).
package com.amazonaws.mobile.client;

public class UserStateDetails {
}
