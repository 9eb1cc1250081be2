/*
 * Final subclass of RequestConfig that adds no members, so it behaves exactly like its parent.
 */
package valnonix.apps.vd.component;

import valnonix.apps.libcommon.http.RequestConfig;

public final class BaseComponent extends RequestConfig {

}
