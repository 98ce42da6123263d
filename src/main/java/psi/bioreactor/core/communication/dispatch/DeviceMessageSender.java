package psi.bioreactor.core.communication.dispatch;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.communication.message.DeviceOutgoingMessage;
import psi.bioreactor.core.communication.message.IncomingMessage;
import psi.bioreactor.core.communication.message.MessageException;
import psi.bioreactor.core.communication.transport.Transport;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.core.module.ModuleState;
import psi.bioreactor.core.utils.Utilities;
import psi.bioreactor.core.watchdog.IWatchDog;

/**
 * Класс-исполнитель для опроса одного устройства (одного соединения).
 * @param <O>
 */
public class DeviceMessageSender<O extends DeviceOutgoingMessage> 
    implements Runnable, MessageSender<O> {
  private static final Logger logger = 
      Logger.getLogger(DeviceMessageSender.class.getName());
  
  /**
   * Every send uses a fixed 512-byte buffer that never grows.
   */
  private static final int MAX_MESSAGE_SIZE = 512; // Больше не бывает
  private static final int QUEUE_CAPACITY = 128;
  /**
   * A caller waits at most 50 ms on a full queue. A message that still does not fit is reported to
   * the receiver as a lost response.
   */
  private static final int OFFER_TIMEOUT_MS = 50;
  
  private final String key;
  private final BlockingQueue<O> outgoingQueue;
  private final int queueCapacity; 
  private final Object connId;
  private volatile ModuleState state;
  // Текущий поток отправителя
  private volatile Thread thread;
  private volatile long busyUntil;
  private final Object busySync;
  
  private final Pinger<O> pinger;
  private final MessageMatcher matcher;
  private final SequenceProvider provider;
  private final MessageReceiver<? extends DeviceIncomingMessage> receiver;
  private final Transport transport;
  
  private final IWatchDog watchDog;
  
  private volatile boolean detecting;
  
  // Асинхронный/синхронный режим
  private final Object isAsyncLock = new Object();
  // Читать и устанавливать только через методы
  private boolean isAsync = true;
  
  // ***** PUBLIC *****

  // <editor-fold defaultstate="collapsed" desc="Construction">
  /**
   * Создать нового отправителя сообщений
   * @param connId -- ID соединения
   * @param transport -- транспорт
   * @param matcher -- проверяльщик
   * @param pinger -- пингер
   * @param receiver -- получатель
   * @param provider -- провайдер номеров последовательности (переключалка или генератор)
   * @param wd -- вотчдог (null, если не используется)
   */
  public DeviceMessageSender(Object connId, Transport transport, 
      MessageMatcher matcher, Pinger<O> pinger, 
      MessageReceiver<? extends DeviceIncomingMessage> receiver, SequenceProvider provider,
      IWatchDog wd) {
    this(connId, transport, matcher, pinger, receiver, provider, wd, QUEUE_CAPACITY);
  }

  /**
   * Создать нового отправителя сообщений
   * @param connId -- ID соединения
   * @param transport -- транспорт
   * @param matcher -- проверяльщик
   * @param pinger -- пингер
   * @param receiver -- получатель
   * @param provider -- провайдер номеров последовательности (переключалка или генератор)
   * @param wd -- вотчдог (null, если не используется)
   * @param capacity - capacity of messaging queue (must be greater than 0 or default capacity will be set)
   */
  public DeviceMessageSender(Object connId, Transport transport,
      MessageMatcher matcher, Pinger<O> pinger,
      MessageReceiver<? extends DeviceIncomingMessage> receiver, SequenceProvider provider,
      IWatchDog wd, int capacity) {
    // Zero or negative capacity falls back to 128.
    queueCapacity = (capacity > 0) ? capacity : QUEUE_CAPACITY;
    outgoingQueue = new LinkedBlockingQueue<>(queueCapacity);
    this.transport = transport;
    this.connId = connId;
    this.key = "snd-" + Utilities.shortConnId(connId);
    this.matcher = matcher;
    this.pinger = pinger;
    this.provider = provider;
    this.receiver = receiver;
    this.watchDog = wd;
    this.busySync = new Object();
    // Starts busy: the first send waits up to 5000 ms unless ready() arrives earlier.
    busyUntil = System.currentTimeMillis() + 5000L;
    state = ModuleState.CREATED;
  }
  // </editor-fold>
  
  @Override
  public ModuleState state() {
    return state;
  }
    
  @Override
  public String getKey() {
    return key;
  }
  
  @Override
  public String toString() {
    return key;
  }

  /**
   * targetConnId is ignored, since this sender serves only its own connId. There is no notify
   * here: a waiter wakes at its earlier deadline, and the loop in waitReady then re-reads the
   * extended busyUntil.
   */
  @Override
  public void busy(Object targetConnId, long until) {
    synchronized (busySync) {
      busyUntil = until;
    }
    if (matcher != null)
      matcher.busy(until);
    if (logger.isLoggable(Level.FINEST))
      logger.fine("Busy event " + connId);
  }
    
  @Override
  public void ready(Object targetConnId) {
    if (matcher != null)
      matcher.ready();
    // Zero plus notify wakes waitReady at once and ends its loop.
    synchronized (busySync) {
      busyUntil = 0;
      busySync.notify();
    }
    if (logger.isLoggable(Level.FINEST))
      logger.fine(getKey() + "Ready event " + connId);
  }
  
  /**
   * Ждать, пока не пройдёт свойство busy.
   * Метод не завершится до тех пор, пока не придёт ready-состояние
   * или не истечёт время busy.
   */
  private void waitReady() throws InterruptedException {
    synchronized (busySync) {
      // The loop covers spurious wakeups and deadlines extended by busy() while waiting.
      while (busyUntil > System.currentTimeMillis()) {
        final long timeoutMs = busyUntil - System.currentTimeMillis();
        if (timeoutMs <= 0)
          break;
        if (logger.isLoggable(Level.FINEST))
          logger.fine("Busy sleeping " + getKey() + ": " + timeoutMs);
        busySync.wait(timeoutMs);
        if (logger.isLoggable(Level.FINEST))
          logger.fine("Busy awaked " + getKey());
      }
    }
    // Still non-zero here means the deadline passed without ready(). Example: busy(now + 2000)
    // with no ready waits about 2000 ms, then the flag is cleared.
    if (busyUntil > 0) {
      if (logger.isLoggable(Level.FINE)) 
        logger.fine("Device busy flag not cleared during timeout");
      busyUntil = 0;
    }
    if (logger.isLoggable(Level.FINEST))
      logger.finest("Busy return " + getKey());
  }
  
  @Override
  public void startup() throws ModuleException {
    // Waits until a previous sender thread that is still stopping has finished.
    if (state == ModuleState.STOP_PENDING)
      Utilities.joinThread(thread);
    state = ModuleState.START_PENDING;
    // Создание потока 
    thread = new Thread(this, getKey());
    thread.start();
  }
  
  @Override
  public void shutdown() throws ModuleException {
    state = ModuleState.STOP_PENDING;
  }
  
  @Override
  public boolean isAsync() {
    synchronized (isAsyncLock) {
      return isAsync;
    }
  }

  /**
   * Установить синхронный/асинхронный режим.<p>
   * @param async -- асинхронный режим has to be set
   * @return предыдущий режим (true -- асинхронный)
   */
  @Override
  public boolean setAsync(boolean async) {
    boolean oldAsync;
    // Switching to async clears the queue. Switching to sync keeps it, and run() does not drain it
    // while sync mode lasts.
    synchronized (isAsyncLock) {
      oldAsync = isAsync;
      if (async && !oldAsync)
        // При переключении в async -- очистить очередь сообщений
        outgoingQueue.clear();
      isAsync = async;
    }
    return oldAsync;
  }
  
  @Override
  public void sendMessage(Object targetConnId, O message) {
    // Unlike the client sender, a null targetConnId is stored as is.
    message.setConnId(targetConnId);
    
    // Если поток отправителя остановлен -- сообщение считается потерянным
    if (state == ModuleState.STOPPED || state == ModuleState.STOP_PENDING) {
      // A message is not queued while the sender is stopping or stopped. It is reported lost right
      // away.
      logger.severe("Device sender thread is stopped: " + getKey());
      try {
        receiver.lostResponseAsync(targetConnId, message);
      } catch (InterruptedException e) {
        logger.log(Level.SEVERE, 
          "Interrupted in " + getKey() + " in sendMessage()", e);
        Thread.currentThread().interrupt();
      }
      return;
    }

    // With the default 128 slots, this warns once more than 64 are queued.
    if (outgoingQueue.remainingCapacity() < queueCapacity/2) {
      if (logger.isLoggable(Level.FINE)) {
        logger.fine("Device sender queue becomes to be stacked: " + 
            getKey() + ": " + outgoingQueue.size());
      }
    }
    
    boolean ret = false;
    try {
      ret = outgoingQueue.offer(message, OFFER_TIMEOUT_MS, TimeUnit.MILLISECONDS);
      if (ret) {
        if (logger.isLoggable(Level.FINEST))
          logger.finest("Message added: " +
              getKey() + " op=" + message.getOperation());
      } else {
        logger.severe("Device message dropped (queue full): " + 
            getKey() + " op=" + message.getOperation());
        receiver.lostResponseAsync(targetConnId, message);
      }
    } catch (InterruptedException ex) {
      logger.log(Level.SEVERE, 
          "Interrupted in " + getKey() + " in sendMessage()", ex);
      Thread.currentThread().interrupt();
    }
  }
  
  @Override
  public IncomingMessage sendMessageSync(Object targetConnId, O message) {
    return sendMessageSyncInt(targetConnId, message, true);
  }
  
  @Override
  public void sendMessageSyncNoWait(Object targetConnId, O message) {
    sendMessageSyncInt(targetConnId, message, false);
  }

  /**
   * Returns null when stopped, when interrupted, or on any failure, including a serialization
   * error. Each call allocates its own buffer, so the run loop's buffer is left untouched.
   */
  private IncomingMessage sendMessageSyncInt(Object targetConnId, 
      O message, boolean waitAnswer) {
    message.setConnId(targetConnId);
    
    // Дополнительно проверяем ещё раз состояние модуля
    if (state == ModuleState.STOPPED || state == ModuleState.STOP_PENDING) {
      logger.severe("Device sender thread is stopped: " + getKey());
      return null;
    }

    final ByteBuffer bb = ByteBuffer.allocate(MAX_MESSAGE_SIZE);
    bb.order(ByteOrder.LITTLE_ENDIAN);
    
    try {
      return serializeAndSend(message, bb, waitAnswer);
    } catch (InterruptedException ex) { 
      logger.log(Level.SEVERE, 
          "Interrupted in " + getKey() + " in sendMessageSyncInt()", ex);
      Thread.currentThread().interrupt();
      return null;
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Unexpected exception", e);
      return null;
    }
  }

  @Override
  public void sendMessageToAll(O message) {
    throw new UnsupportedOperationException();
  }
  
  @Override
  public void sendMessageToAllBut(Object excludeId, O message) {
    throw new UnsupportedOperationException();
  }
  
  @Override
  public Collection<Object> connIds() {
    return Collections.<Object>singletonList(connId);
  }

  /**
   * Each start begins in detecting mode. With a pinger, queued messages wait until a received
   * message ends it; without one, they are polled even while detecting.
   */
  @Override
  public void run() {
    // Начинаем в режиме детектинга.
    detecting = true;
    
    final ByteBuffer bb = ByteBuffer.allocate(MAX_MESSAGE_SIZE);
    bb.order(ByteOrder.LITTLE_ENDIAN);
    
    state = ModuleState.STARTED;
    logger.info("Thread started");
    
    if (watchDog != null)
      watchDog.register(getKey(), 10000L);
    
    while (state == ModuleState.STARTED) {
      if (watchDog != null)
        watchDog.alive(getKey());
      
      if (Thread.currentThread().isInterrupted()) {
        // Прерывание потока -- завершаем цикл
        logger.log(Level.SEVERE, "Thread interrupt requested");
        state = ModuleState.STOP_PENDING;
      }

      try {
        // In sync mode the loop only keeps the watchdog alive. Callers send directly through
        // sendMessageSync.
        if (!isAsync()) {
          // В синхронном режиме ничего не делаем
          Thread.sleep(500);
          continue;
        }
        if (detecting)
          // Небольшой таймаут для детектирующего пакета
          Thread.sleep(500);
        else if (transport.state() != ModuleState.STARTED) {
          // Транспорт не запущен -- переходим в режим детектирования
          setDetecting(true);
          continue;
        }
        
        O message = null;
        // In detecting mode, a pinger timeout moves the transport to its next speed. The pinger is
        // reset only if a switch happened.
        if (pinger != null) {
          try {
            message = pinger.evaluatePinging(detecting, outgoingQueue.isEmpty());
          } catch (PingerTimeoutException ex) {
            // Этой исключительной ситуацией является
            // "последовательность таймаутов"
            handleSendException(ex, false);
            continue;
          }
          // При таймауте в режиме детектирования -- пробуем следующую скорость транспорта
          if (detecting && pinger.isTimedOut(detecting))
            if (transport.tryNextSpeed())
              pinger.reset();
        }
       
        // Сообщения из очереди берутся вне режима детектирования, если пингер
        // ничего не вернул, либо всегда при отсутствии пингера
        if (!detecting && message == null || pinger == null)
          message = outgoingQueue.poll(500, TimeUnit.MILLISECONDS);
        
        if (message == null)
          continue;
        
        serializeAndSend(message, bb, true);
        
      } catch (InterruptedException ex) {
        logger.log(Level.SEVERE, "Interrupted");
        transport.notifyChanged(new StatusEvent(transport, "destroyed", null));
        state = ModuleState.STOP_PENDING;
      } catch (Exception e) {
        logger.log(Level.SEVERE, "Unexpected exception", e);
      } 
    }
    
    if (watchDog != null)
      watchDog.unregister(getKey());
    
    // Ещё очищаем очередь -- могли быть не все сообщения отправлены
    outgoingQueue.clear();
    resetStatus();
    
    state = ModuleState.STOPPED;
    logger.info("Thread stopped");
  }

  /**
   * Synchronized on this sender, so concurrent sync calls and the run loop never interleave
   * matcher preparation, sending and waiting for an answer.
   */
  private synchronized DeviceIncomingMessage serializeAndSend(O message, 
      ByteBuffer bb, boolean waitAnswer) throws MessageException, InterruptedException {
    
    if (provider != null)
      provider.setSequence(message);
    
    if (logger.isLoggable(Level.FINEST)) {
      logger.log(Level.FINEST, "Message prepared to send: id=" + message.getId());
    }
    
    bb.position(0);
    bb.limit(bb.capacity());
    try {
      message.serialize(bb);
    } catch (MessageException ex) {
      transport.notifyChanged(new StatusEvent(transport, "error", connId));
      logger.log(Level.SEVERE, "Message exception occured", ex);
      throw ex;
    }
    
    // Несколько попыток перед признанием ответа потерянным
    final int initRetryCount = message.getRetryCount();
    // The loop body runs at least once, whatever the retry count. Example: retry count 3 with no
    // answer gives three sends, then retryCount reaches 0 and the response is reported lost. A
    // retry count of 0 with waitAnswer sends once and is reported lost if unanswered.
    int retryCount = initRetryCount;
    
    // Это будет возвращено в любом случае, в том числе, если ответ
    // так и не придёт.
    DeviceIncomingMessage answer = null;
    do {
      // Ожидание, пока устройство не выйдет из состояния busy
      waitReady();
      
      // A send failure ends all attempts. The receiver hears of the lost response only in async
      // mode, since a sync caller gets null instead.
      try {
        if (connId != null) {
          // Подготовка проверяльщика к ответу на это сообщение
          if (matcher != null)
            matcher.prepare(message);

          // Время отправки фиксируется перед отправкой
          message.setSentTimeMs(System.currentTimeMillis());
          
          transport.sendData(connId, bb);
        }
        // The attempt number is zero-based: 0 on the first send.
        if (logger.isLoggable(Level.FINE))
          logger.fine("Message sent to transport (attempt " + 
              (initRetryCount - retryCount) + "): " + message);
        
      } catch (InterruptedException ex) {
        // Передавать interrupt некуда. Этот exception должен стоп-нуть 
        // цикл выполнения потока.
        throw ex;
      } catch (IOException ex) {
        // Это нормальная ситуация нет связи
        if (connId != null && isAsync())
          receiver.lostResponseAsync(connId, message);
        handleSendException(ex, false);
        return null;
      } catch (Exception ex) {
        // Неожиданно было какое-то более существенное исключение
        if (connId != null && isAsync())
          receiver.lostResponseAsync(connId, message);
        logger.log(Level.SEVERE, "Exception when sending data", ex);
        handleSendException(ex, true);
        return null;
      }
    
      // Ожидание ответа, если он нужен и есть проверяльщик
      if (matcher == null || !waitAnswer) {
        // Setting retryCount to 1 on every early exit makes the check after the loop treat the
        // message as delivered. The pinger is therefore notified even when no answer was awaited,
        // or none came in detecting mode.
        retryCount = 1;
        break;
      }
      answer = matcher.waitForResponse(message, detecting);

      if (answer != null) {
        // Если ответ всё-таки пришёл - дальше пытаться не нужно
        retryCount = 1;
        break;
      }
      
      if (detecting) {
        // В detecting-режиме таймаут ответа не считается потерей
        retryCount = 1;
        break;
      }
    } while (--retryCount > 0);
    
    if (retryCount <= 0) {
      logger.severe("Lost response " + message);
      // The receiver's result becomes the return value in place of a real answer.
      if (connId != null && isAsync())
        answer = receiver.lostResponseAsync(connId, message);
    } else if (pinger != null) {
      // Уведомление пингера об успешной (без ошибки) рассылке
      pinger.sentMessage();
    }
    
    if (logger.isLoggable(Level.FINE))
      logger.fine("Response received: " + answer);
    return answer;
  }

  /**
   * Ignored while stopping, so shutdown does not trigger a reconnect. The first failure outside
   * detecting mode switches to detecting (which clears the queue), notifies and reconnects. Later
   * failures reconnect only when the transport is neither started nor starting, so an open or
   * opening transport is not reopened.
   */
  private void handleSendException(Exception ex, boolean isError) {
    if (state == ModuleState.STOP_PENDING || state == ModuleState.STOPPED)
      return;
    boolean reconnect = false;
    if (!detecting) {
      setDetecting(true);
      // В дополнение к состоянию отключения Transport -- переводим detector 
      // во включенное состояние.
      // Однако detecting в stop-состоянии уже не переключаем.
      logger.severe("IO Exception sending message to: " +
          connId + ": " + ex.getMessage());
      final String evt = isError ? "error" : "disconnected";
      transport.notifyChanged(new StatusEvent(transport, evt, connId));
      reconnect = true;
    } else {
      // Уже в режиме детектирования -- переоткрываем транспорт,
      // только если он не запущен и не запускается
      resetStatus();
      if (transport.state() != ModuleState.STARTED &&
          transport.state() != ModuleState.START_PENDING)
      reconnect = true;
    }
    
    if (reconnect) {
      // Переоткрытие неисправного транспорта
      final String connIdStr = Utilities.shortConnId(transport.getKey());
      if (logger.isLoggable(Level.FINE))
        logger.info("Transport reconnecting " + connIdStr);
      try {
        transport.reconnect();
      } catch (ModuleException e) {
        logger.severe("Error reconnecting transport: " + connIdStr + ": " + e);
      }
    }
  }

  private void resetStatus() {
    if (matcher != null)
      matcher.reset();
    if (pinger != null)
      pinger.reset();
  }
  
  /**
   * Returns true only if the mode changed. Entering detecting clears the queue and resets matcher
   * and pinger every time, even if already detecting.
   */
  @Override
  public boolean setDetecting(boolean detect) {
    resetStatus();
    final boolean ret = (detecting != detect);
    detecting = detect;
    if (detecting)
      // При детектинге очищаем очередь
      outgoingQueue.clear();
    return ret;
  }

  @Override
  public void receivedMessage(Object targetConnId, IncomingMessage message) {
    // Any incoming message ends detecting mode. The handshake event fires once per detecting
    // period.
    if (detecting) {
      logger.info("Received message in DETECT mode -> switching to NORMAL: " +
        Utilities.shortConnId(connId) + ": " + message);
      detecting = false;
      transport.notifyChanged(new StatusEvent(transport, "handshaked", connId));
    }
  }
}
