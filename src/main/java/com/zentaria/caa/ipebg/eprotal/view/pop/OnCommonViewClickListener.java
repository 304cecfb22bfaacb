/*
 * Empty callback type accepted by the popup show methods that install a touch interceptor.
 */
package com.zentaria.caa.ipebg.eprotal.view.pop;

public interface OnCommonViewClickListener {
}
