/*
 * Empty view contract for the web screen; all of its methods come from ZentariaView.
 */
package com.zentaria.caa.ipebg.eprotal.web;

import com.zentaria.caa.ipebg.eprotal.mvp.ZentariaView;

public interface IWebView extends ZentariaView {
}
