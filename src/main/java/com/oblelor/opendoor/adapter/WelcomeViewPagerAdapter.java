package com.oblelor.opendoor.adapter;

/**
 * 引导页未使用的适配器（WelcomeActivity只声明了这个类型的字段）
 */
public class WelcomeViewPagerAdapter {
}
