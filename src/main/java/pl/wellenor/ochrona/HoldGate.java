/*
 * Recognises a press held at least one second: down arms it with the press uptime, cancel disarms
 * it, and fire reports true once per press; down at 5000 then fire at 5999 gives false, at 6000
 * true, and again false.
 */
package pl.wellenor.ochrona;

final class HoldGate {
    private long down; private boolean armed;
    void down(long uptime){down=uptime;armed=true;}
    void cancel(){armed=false;}
    boolean fire(long uptime){
        if(!armed||uptime-down<1_000)return false;
        armed=false;return true;
    }
}
