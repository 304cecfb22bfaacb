package com.zentaria.caa.ipebg.eprotal.listener;

//更新app接口
public interface OnUpdateListener {
}
