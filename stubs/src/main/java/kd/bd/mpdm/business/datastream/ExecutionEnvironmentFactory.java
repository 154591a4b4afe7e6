// Replacement of the outside module kd.bd.mpdm datastream (not the host platform): creates execution
// environments.
package kd.bd.mpdm.business.datastream;

public class ExecutionEnvironmentFactory {
    public static ExecutionEnvironment getExecutionEnvironment(DataStreamInput input, String name) {
        return new ExecutionEnvironment();
    }
}
