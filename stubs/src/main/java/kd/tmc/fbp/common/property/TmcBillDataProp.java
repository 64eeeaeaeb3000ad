// Replacement of the maker's library: the base of the project's bill field-name constants.
package kd.tmc.fbp.common.property;

public class TmcBillDataProp {
}
