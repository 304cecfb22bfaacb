package com.zentaria.caa.ipebg.eprotal.life.fragment;

import com.zentaria.caa.ipebg.eprotal.mvp.ZentariaView;

/**
 * View contract for the life screen; adds nothing to ZentariaView.
 */
public interface LifeView extends ZentariaView {
}
