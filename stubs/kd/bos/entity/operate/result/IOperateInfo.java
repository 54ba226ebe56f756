// Stand-in for the host platform's contract of an operation message (kd.bos): its text.
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    String getMessage();
}
