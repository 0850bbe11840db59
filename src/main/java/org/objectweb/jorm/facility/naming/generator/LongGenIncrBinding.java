package org.objectweb.jorm.facility.naming.generator;

import org.objectweb.jorm.lib.BasicPBinding;

/**
 * The binding that LongGenIncrMapping creates.
 */
public class LongGenIncrBinding extends BasicPBinding {
}
