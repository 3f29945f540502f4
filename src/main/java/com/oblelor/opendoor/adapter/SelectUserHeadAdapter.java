package com.oblelor.opendoor.adapter;

/**
 * 选择头像页未使用的适配器（SelectUserHeadActivity只声明了这个类型的字段）
 */
public class SelectUserHeadAdapter {
}
