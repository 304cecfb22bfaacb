/*
 * Empty interface extending ZentariaView with no added methods; implementers satisfy only
 * ZentariaView.
 */
package com.zentaria.caa.ipebg.eprotal.main;

import com.zentaria.caa.ipebg.eprotal.mvp.ZentariaView;

public interface MainView extends ZentariaView {


}
