// Stand-in for the host platform: a wizard; its current step is recorded.
package kd.bos.form.container;

import java.util.Map;

import host.Records;
import kd.bos.form.control.Control;

public class Wizard extends Control {
    public void setWizardCurrentStep(Map<String, Object> currentStep) {
        Records.add("wizard " + getKey() + ": step " + currentStep.get("currentStep"));
    }
}
