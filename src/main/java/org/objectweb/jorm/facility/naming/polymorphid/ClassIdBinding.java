package org.objectweb.jorm.facility.naming.polymorphid;

import org.objectweb.jorm.lib.BasicPBinding;

/**
 * The binding that ClassIdMapping creates.
 */
public class ClassIdBinding extends BasicPBinding {
}
