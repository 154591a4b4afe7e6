/* Stand-in for the host platform (kd.bos): only what the project's code calls. */
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);
}
