// Stand-in for IdealRecorder's status listener (scrambled names): a() recording started,
// a(short[],int) captured samples, a(int) volume, a(int,String) record error, a(String) file save
// failed, b(String) file saved, b() recording stopped. Every method does nothing by default.
package tech.oom.idealrecorder;

public abstract class b_2 {
    public void a() {
    }

    public void a(short[] data, int count) {
    }

    public void a(int volume) {
    }

    public void a(int code, String error) {
    }

    public void a(String error) {
    }

    public void b(String path) {
    }

    public void b() {
    }
}
