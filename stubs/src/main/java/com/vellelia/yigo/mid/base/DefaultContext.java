// Stands in for the ERP host's call context, which the host hands to each function; the functions here read nothing from it.
package com.vellelia.yigo.mid.base;

public class DefaultContext {
}
