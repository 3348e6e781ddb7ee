/*
 * Keeps the copilot's switches and the bookkeeping for its reads. Enabled, paused, read mode and
 * keep-alive live in the injected Store, while connection, the read in progress, the queued
 * inspection and the shown card live in fields changed under the object's lock. Connection, user
 * and mode changes call resetTransient, which drops that memory, cancels a running read by
 * advancing readToken and advances epoch. Callers holding an older token or epoch can therefore
 * tell that their work is stale. A read goes from tryBeginRead to finishRead with the returned
 * token.
 */
package br.com.welvilix.control;

public final class CopilotState {
  /**
   * A key-value store that keeps the switches. Each getter takes the value to return when the key
   * is absent.
   */
  public interface Store { boolean getBoolean(String key, boolean def); void putBoolean(String key, boolean value); String getString(String key, String def); void putString(String key, String value); }

  public static final long CARD_TTL_MS = 30_000;
  /**
   * These are the three results of decideCard.
   */
  public static final int CARD_SKIP = 0;
  public static final int CARD_KEEP = 1;
  public static final int CARD_NEW = 2;

  public static final String MODE_AUTO = "auto", MODE_OCR = "ocr";
  public static final long QUEUE_TIMEOUT_MS = 1_000;
  /**
   * A read older than this is treated as stuck, and tryBeginRead may replace it.
   */
  public static final long READ_TIMEOUT_MS = 65_000;
  public static final long LOOP_STALE_MS = 5_000;

  private final Store store;
  private boolean reading = false, inspectQueued = false, connected = false, cardVisible = false;
  private long readStartedAt = 0, queuedAt = 0, lastLoopAt = 0, lastShotAt = 0;
  private int readToken = 0, epoch = 0, stuckResets = 0, connections, restarts;

  private long lastShownAt = 0;
  private String lastShownKey = "";

  public CopilotState(Store store){ this.store = store; }
  public boolean enabled(){ return store.getBoolean("enabled", false); }
  public boolean paused(){ return store.getBoolean("paused", false); }
  /**
   * Any stored value other than "ocr" reads as auto.
   */
  public String readMode(){ return MODE_OCR.equals(store.getString("readMode", MODE_AUTO)) ? MODE_OCR : MODE_AUTO; }
  public synchronized void setReadMode(String mode){ store.putString("readMode", MODE_OCR.equals(mode) ? MODE_OCR : MODE_AUTO); resetTransient(); }
  public boolean keepAlive(){ return store.getBoolean("keepAlive", true); }
  public void setKeepAlive(boolean enabled){ store.putBoolean("keepAlive", enabled); }
  /**
   * Reading needs all three: a connected service, enabled and not paused.
   */
  public boolean canRead(){ return connected && enabled() && !paused(); }
  public boolean connected(){ return connected; }

  // Fontes e listeners mudam isoladamente: todos leem/mutam o estado sob a
  // mesma fechadura para que nenhum evento perca a atualização concorrente.
  public synchronized void onServiceConnected(long now){ connected = true; connections++; store.putBoolean("enabled", true); store.putBoolean("paused", false); resetTransient(); lastLoopAt = now; }
  /**
   * Disconnecting keeps the stored switches and drops only the in-memory state.
   */
  public synchronized void onServiceDisconnected(){ connected = false; resetTransient(); }
  public synchronized void onActivityClosed(){}
  public synchronized void userEnable(){ store.putBoolean("enabled", true); store.putBoolean("paused", false); resetTransient(); }
  public synchronized void userDisable(){ store.putBoolean("enabled", false); store.putBoolean("paused", false); resetTransient(); }
  public synchronized void userPause(boolean value){ store.putBoolean("paused", value); resetTransient(); }
  /**
   * enabled is set again only while connected, but paused is cleared either way.
   */
  public synchronized void restart(long now){ restarts++; if(connected) store.putBoolean("enabled", true); store.putBoolean("paused", false); resetTransient(); lastLoopAt = now; }
  /**
   * The token advances only when a read was running, so a finished token never matches again,
   * while epoch advances on every reset.
   */
  private void resetTransient(){ if(reading) readToken++; reading = false; inspectQueued = false; readStartedAt = 0; queuedAt = 0; lastShotAt = 0; lastShownKey = ""; lastShownAt = 0; cardVisible = false; epoch++; }

  public synchronized void loopTick(long now){ lastLoopAt = now; }
  /**
   * With a tick at 10,000 ms, the loop is stale at 15,001 ms but not at 15,000. It is never stale
   * while disconnected.
   */
  public synchronized boolean loopStale(long now){ return connected && now - lastLoopAt > LOOP_STALE_MS; }

  /** Mantém no máximo uma inspeção na fila; uma nova só entra após QUEUE_TIMEOUT_MS. */
  public synchronized boolean tryQueueInspect(long now){
    // A queued inspection that has not run within one second is taken as lost: queued at 0, a
    // request at 999 is refused and one at 1000 is accepted.
    if(inspectQueued && now - queuedAt < QUEUE_TIMEOUT_MS) return false;
    inspectQueued = true; queuedAt = now; return true;
  }
  public synchronized void inspectRan(){ inspectQueued = false; }

  /** Inicia uma leitura. Retorna o token ou 0 se não pode ler, há leitura em andamento ou o intervalo mínimo ainda não passou. */
  public synchronized int tryBeginRead(long now, long minGap){
    if(!canRead()) return 0;
    // A read younger than READ_TIMEOUT_MS blocks a new one.
    if(reading && now - readStartedAt < READ_TIMEOUT_MS) return 0;
    // An older read is abandoned as stuck and its token is invalidated, even if the gap check
    // below then refuses the new read.
    if(reading){ reading = false; readToken++; stuckResets++; }
    // The gap counts from the start of the last read, and a lastShotAt of 0 skips it: with minGap
    // 2000 and the last shot at 5000, a call at 6999 is refused.
    if(lastShotAt != 0 && now - lastShotAt < minGap) return 0;
    // From token 4 a new read returns 5. After a stuck reset it returns 6, because the reset
    // already moved the token to 5.
    reading = true; readStartedAt = now; lastShotAt = now; return ++readToken;
  }
  public synchronized boolean finishRead(int token){
    if(token != readToken) return false; // leitura cancelada ou substituída: resultado descartado
    // A matching token ends the read, and the result is still refused if reading has since become
    // disallowed.
    reading = false; return canRead();
  }
  public synchronized boolean isCurrentRead(int token){ return token == readToken && canRead(); }
  /**
   * Clearing lastShotAt lets the next tryBeginRead skip the minimum gap.
   */
  public synchronized void allowImmediateShot(){ lastShotAt = 0; }
  public synchronized void cancelRead(){ if(reading){ reading = false; readToken++; } }
  public synchronized boolean reading(){ return reading; }
  public synchronized int epoch(){ return epoch; }
  /**
   * This also invalidates any running read, so results from before the bump are dropped.
   */
  public synchronized void bumpEpoch(){ epoch++; cancelRead(); }

  /** Decide mantido/novo cartão numa única fechadura, respeitando a invalidação ao ocultar. */
  public synchronized int decideCard(String bid, String sku, long now){
    if(!canRead()) return CARD_SKIP;
    String key = bid + "|" + sku;
    // A repeat of the same bid and SKU inside the TTL refreshes the timestamp, so the window
    // slides. New at 0, kept at 20,000 and again at 45,000, it is new again at 80,000.
    if(key.equals(lastShownKey) && cardVisible && now - lastShownAt < CARD_TTL_MS){ lastShownAt = now; return CARD_KEEP; }
    lastShownKey = key; lastShownAt = now; cardVisible = true; return CARD_NEW;
  }
  /**
   * Hiding forgets the key, so the next offer, even the same one, gives CARD_NEW.
   */
  public synchronized void cardHidden(){ cardVisible = false; lastShownKey = ""; }
  public synchronized boolean cardVisible(){ return cardVisible; }

  /** Resumo curto do estado para diagnóstico. */
  public synchronized String snapshot(long now){
    // readAgeMs is -1 when no read is running, and loopAgeMs is -1 before the first tick.
    return "enabled=" + enabled() + " paused=" + paused() + " connected=" + connected + " mode=" + readMode() + " reading=" + reading + " readAgeMs=" + (reading ? now - readStartedAt : -1) + " loopAgeMs=" + (lastLoopAt == 0 ? -1 : now - lastLoopAt) + " stuckResets=" + stuckResets + " connections=" + connections + " restarts=" + restarts;
  }

  public synchronized int stuckResets(){ return stuckResets; }
  public synchronized int restarts(){ return restarts; }
  public synchronized long loopAge(long now){ return lastLoopAt == 0 ? -1 : now - lastLoopAt; }
}
