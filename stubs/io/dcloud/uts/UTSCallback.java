// Stand-in for the host app runtime's callback type (io.dcloud.uts, not served by any registry):
// the host implements invoke to hand the arguments to a page; fnJS caches the module's wrapper.
package io.dcloud.uts;

public abstract class UTSCallback {
    public Object fnJS;

    public Object getFnJS() {
        return fnJS;
    }

    public void setFnJS(Object fnJS) {
        this.fnJS = fnJS;
    }

    public abstract Object invoke(Object... args);
}
