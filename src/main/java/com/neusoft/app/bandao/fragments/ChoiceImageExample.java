/*
 * Extends the aframe image-picker template and, on commit, toasts how many images checkFile holds,
 * or that none were chosen.
 */
package com.neusoft.app.bandao.fragments;

import android.view.View;

import org.kymjs.aframe.ui.ViewInject;
import org.kymjs.aframe.ui.fragment.ChoiceImageTemplate;

/**
 * 选择图片模板的使用示例
 */
public class ChoiceImageExample extends ChoiceImageTemplate {
    @Override
    protected void OnClickCommitEvent(View v) {
        // Only the count is used; the selected files themselves are not processed here.
        if (!checkFile.isEmpty()) {
            ViewInject.toast("已捕获选择的图片,共有" + checkFile.size() + "张");
        } else {
            ViewInject.toast("没有选择图片");
        }
    }
}
