// Stand-in for the host platform's wizard (kd.bos): its steps with their status, the current step, and
// the listeners of its step clicks.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.StepsOption;
import kd.bos.form.control.events.WizardStepsListener;
import kd.bos.runner.HostLog;

public class Wizard extends Control {

    private static final int STEPS = 4;

    private final List<WizardStepsListener> listeners = new ArrayList<>();

    private List<StepsOption> stepsOptions;

    public void addWizardStepsListener(WizardStepsListener listener) {
        listeners.add(listener);
    }

    /** The steps; until set, as many as the form has, each waiting. */
    public List<StepsOption> getStepsOptions() {
        if (stepsOptions == null) {
            stepsOptions = new ArrayList<>();
            for (int i = 0; i < STEPS; i++) {
                StepsOption option = new StepsOption();
                option.setStatus("wait");
                stepsOptions.add(option);
            }
        }
        return stepsOptions;
    }

    public void setWizardStepsOptions(List<StepsOption> options) {
        stepsOptions = new ArrayList<>(options);
        HostLog.add(getKey() + " steps: " + stepsOptions);
    }

    /** Which step is current and its status: the browser shows it; nothing to keep here. */
    public void setWizardCurrentStep(Map<String, Object> step) {
    }

    @Override
    public void resetListeners() {
        super.resetListeners();
        listeners.clear();
    }
}
