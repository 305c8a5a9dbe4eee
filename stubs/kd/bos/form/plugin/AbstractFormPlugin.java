// Stand-in for the host platform's form plug-in base class: nothing of it is used.
package kd.bos.form.plugin;

public abstract class AbstractFormPlugin {
}
