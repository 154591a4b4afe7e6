// Stand-in for the host platform: the value of a multilanguage (mlang) field.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    private static final long serialVersionUID = 1L;
}
