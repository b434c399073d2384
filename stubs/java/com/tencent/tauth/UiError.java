package com.tencent.tauth;

/**
 * Stand-in for the Tencent QQ SDK's UiError. The stand-in Tencent never fails, so it holds nothing.
 */
public class UiError {
}
