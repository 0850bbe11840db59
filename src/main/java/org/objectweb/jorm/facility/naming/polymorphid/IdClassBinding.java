package org.objectweb.jorm.facility.naming.polymorphid;

import org.objectweb.jorm.lib.BasicPBinding;

/**
 * The binding that IdClassMapping creates.
 */
public class IdClassBinding extends BasicPBinding {
}
