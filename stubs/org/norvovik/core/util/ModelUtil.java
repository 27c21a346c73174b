// Stand-in for the host editor's class: the same model helpers as JenaUtil.
package org.norvovik.core.util;

import org.norvovik.jenax.model.JenaUtil;

public class ModelUtil extends JenaUtil {
}
