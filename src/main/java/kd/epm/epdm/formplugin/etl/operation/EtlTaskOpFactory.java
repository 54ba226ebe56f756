/*
 * Maps an operation key to its ETL task operation: deploy and deployOnEdit get the two deploy
 * classes, and any other key, null included, gets the base operation, whose hooks do nothing.
 */
package kd.epm.epdm.formplugin.etl.operation;

public class EtlTaskOpFactory {
    
    public static AbstractEtlTaskOperation getEtlTaskOperation(String opKey){
        AbstractEtlTaskOperation instance = null;
        if("deploy".equals(opKey)){
            instance = new EltTaskDeployOp();
        } else if("deployOnEdit".equals(opKey)){
            instance = new EltTaskDeploy4EditOp();
        }

        if(instance == null){
            return new AbstractEtlTaskOperation();
        } else{
            return instance;
        }

    }

}
