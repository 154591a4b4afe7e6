/*
 * Plugin of the analysis-log form pdm_ecologdetial: shows the analysis text the impact form passes
 * as custom parameter "msgString" in its field "msgstring".
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public class EcoLogDetailPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object msg = getView().getFormShowParameter().getCustomParams().get("msgString");
        getModel().setValue("msgstring", msg == null ? "" : msg.toString());
    }
}
