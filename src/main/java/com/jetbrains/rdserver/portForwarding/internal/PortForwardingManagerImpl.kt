/*
 * Keeps the backend's list of forwarded ports and lets subclasses add ports to it, while callers
 * can remove and query them. A new port is built by ForwardedPortImpl.create and checked against a
 * snapshot of the current list by ForwardedPortValidator before it is added. A reverse port also
 * needs the controlling client's answer before it is added. Adding ports needs the event dispatch
 * thread and portForwardingEnabled set to true. Log and error texts come from an encoded string
 * table that the companion object builds once and decodeString-style lookups decode on demand
 * through decryptString.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.util.application
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.jetbrains.codeWithMe.model.portForwardingModel
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortAlreadyForwardedException
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortPresentation
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isGlobalForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.reactive.IViewableList
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rdserver.core.getProtocol
import com.jetbrains.rdserver.portForwarding.PortForwardingConfiguration
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortsFilter.filterBackendForwardedPorts
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortsFilter.filterForwardedPortsByTargetPortNumber
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortsFilter.filterFrontendForwardedPorts
import com.jetbrains.rdserver.portForwarding.internal.configuration.PerClientTcpForwardingConfigurationImpl
import com.jetbrains.rdserver.portForwarding.internal.configuration.PerClientTcpReversedForwardingConfigurationImpl
import com.jetbrains.rdserver.unattendedHost.getControllerSessionOrNull

/**
 * Abstract base: subclasses reach the protected createPort, createDirectPort and
 * createReversePort, and callers use the PortForwardingManager overrides below.
 */
internal abstract class PortForwardingManagerImpl : LifetimedService(), PortForwardingManager {
  /**
   * Holds the string table shared by every instance; its init block runs once, when the class is
   * first loaded.
   */
  companion object {
    // Per-position keys the string table chunks are encoded with.
    private val CHUNK_KEYS = intArrayOf(123, 116, 34, 13, 19, 104, 126)

    // Shift applied to the string keys, chosen by the low byte of an encoded string's first character.
    private val SHIFT_TABLE = intArrayOf(
      27, 253, 48, 65, 227, 152, 33, 17, 92, 153,
      132, 226, 249, 204, 59, 182, 154, 232, 138, 21,
      117, 113, 176, 141, 71, 254, 36, 162, 144, 85,
      108, 167, 63, 96, 131, 105, 34, 55, 169, 28,
      110, 195, 14, 8, 174, 68, 13, 216, 75, 248,
      193, 213, 222, 158, 54, 37, 93, 150, 20, 95,
      122, 199, 197, 24, 244, 134, 157, 44, 221, 147,
      212, 87, 155, 52, 168, 89, 196, 215, 203, 109,
      159, 57, 35, 106, 16, 184, 148, 73, 156, 26,
      124, 211, 97, 15, 74, 236, 116, 149, 46, 18,
      101, 143, 198, 0, 49, 160, 23, 25, 7, 31,
      10, 4, 30, 223, 12, 38, 56, 225, 139, 133,
      235, 243, 94, 72, 206, 53, 32, 83, 88, 207,
      250, 245, 210, 231, 230, 205, 237, 246, 58, 164,
      187, 179, 251, 66, 69, 80, 214, 76, 229, 218,
      127, 104, 43, 189, 100, 107, 19, 61, 163, 191,
      114, 170, 146, 45, 200, 121, 217, 47, 9, 233,
      70, 252, 242, 102, 62, 103, 192, 161, 228, 5,
      145, 64, 247, 3, 42, 120, 41, 90, 1, 234,
      81, 175, 119, 180, 173, 82, 190, 6, 185, 67,
      240, 202, 208, 171, 241, 136, 123, 125, 142, 201,
      188, 86, 91, 126, 39, 115, 239, 166, 224, 186,
      129, 135, 183, 111, 238, 128, 84, 209, 40, 51,
      137, 177, 22, 181, 11, 140, 79, 130, 2, 178,
      151, 50, 172, 194, 219, 112, 29, 60, 118, 98,
      220, 77, 255, 78, 165, 99,
    )

    /**
     * Encoded entries, indexed by the same slot number that decryptString computes; filled only by
     * the init block below.
     */
    private val encryptedStrings: Array<String?>
    /**
     * Cache of decoded texts with the same slots; a slot stays null until decryptString first
     * decodes it.
     */
    private val decryptedStrings: Array<String?>

    init {
      // Splits the two length-prefixed data blocks into the encoded string table.
      val strings = arrayOfNulls<String>(36)
      // Next free slot in strings; it increases by one for each chunk read.
      var count = 0
      // Each chunk after the first is preceded by one character whose code is that chunk's length;
      // the first chunk has no prefix and uses the initial chunkLength.
      var data = "ej<\u0013\u000dv\u0001e\u0001e\u0001e\u0001e\u0001e\u0001e\u0018>L\u0091\u0002\u008d\u00f8l\u001f\u00e0\u0016\u0081\u0018Y\u0017\u00e3%=\u00feL\u00db\u008bTi\u008e\u0006\u0088\u00b4D\u00ad\u00a6\u00f3\u0001@\u000bdt\u00b8\u009dP\u00ack\u00f49]\u00cc\u0010\u00df\u0014\u00cb\u00a2gT\u00eeq\u00c6k\u00e5Fy\u000d\u00ff\u0087\u0001e\u0018\u009fb\u00856x\u00e0\u001f\u0002\u00b4\u0013L\u0096\u0009\u0007I\u00d6\u00c4Qq\u009f>\u005c\u00da[\u0001e\u0001e\u0001e\u0018\u00c3\u000c\u0015\u00f1\u0016I])\u00c6\u00d0E\u00c0\u00c1\u000c\u00f0F_\u0092\u0000V\u0002\u00e5X\u00b8\u00095\u00ed\u0005.\u001b\u0012&\u00976\u0024\u000b1.\u0094\u00b4E\u0008)sv`9\u00cd\u0085\u00b3\u0007\u00e2\u00d3\u0096!\u00d0\u00d0\u001e\u0091\u001e\u0013\u00dc\u00d4\u00f3\u00ae\u0096B\u0081r\u00cf\u008a\u0001e\u001b%<\u0094\u00a7\u008c\u00f4\u0093ei\u00e9\u0010\u0016\u00cb\u000dy\u00cc\u00d5\u0018\u00dc\u00e6\u009fd8\u00eb\u00f04\u0007\u001c}M#\u00b2\u000f\u001eDY\u00b5xl\u00fb\u000d\u00af\u00c9z\u00c5Sw\u00c7^am\u0010\u00ee*\u00f9\u008f\u000f\u001fB\u0007k\u00bf\u001a\u00979\u0090\u00d6\u005c\u0093\u001b\u00cd\u005c\u001a+\u0095*\u00005\u00cd\u0019aXv\u007f\u0012?\u0094\u0081\u00c3mz\u008bV\u005cs \u0024\u00f8@\u001c_\u0089g*\u0087\u000dU;\u00974(r\u0085\u009e\u00d8\u005c\u00e7\u00973_\u00d6r|r\u00ccf\u00bd\u00061\u00d5k\u009d\u00e1\u001dxQu\u009c_\u00dd\u00a2+\u00ebZ\u0007\u0002\u00f8\u00fb&j\u000e\u00f6\u008el\u00a1@\u008b\u00d0\u000a@5\u00d4vL\u00a8\u00d8H\u0019/:\u00c8\u00fe\u00b2\u0095\u00aavxn\u0017ms\u009dN\u00ad\u00c1\u00ad\u00d5\u00e2\u0007\u00d6\u000b\u0017yrnk\u0083.\u00e2,5\u000f\u0006\u00e5\u00f3j\u00e3\u00b0B\u0005Gm\u00d8\u008d\u0005\u0015K\u0092&\u00e0\u00ba\u00c8!\u00be\u0097b\u0010\u0086\u00ae\u00d2.A\u0080\u0015;g\u00a2?\u00ad\u008e\u000a\u00e6\u0008!\u00be\u00d6\u00ac\u0092\u00ad\u00d4\u00ba:+\u00e1\u001bnK\u00ec\u00a30\u00d1\u00c4\u000d\u00d1\u005c\u0097b\u00c4}R\u0019\u009a\u00f55\u00eb\u00ff\u00e1Qj\u00d97\u00e8Q\u0080\u00f0y\u000a\u00e7\u0086\u00b1\u0080\u0017\u000fO\u0080\u00a5\u00d2)TO\u00df\u001b\u00c3\u00df\u000e\u0081\u0009\u00161\u00dcg\u00c8\u00e2\u00ee\u009d\u007f\u00b9T\u00a9\u007f\u00b4\u0097\u009ds\u0087=*S\u00c5\u001e\u00ef\u00d5\u00ae\u000d3\u00f7\u00f7\u00f4I\u0022\u0016\u00cc\u0003\u00deay\u00ab\u00bc\u00dd@\u0093\u00ddM6/*\u00fd\u009fo\u0001"
      var dataLength = data.length
      // Starting values for the first block: a 6-character first chunk, XORed with key 51.
      var chunkLength = 6
      var chunkKey = 51
      var lastBlock = false
      // Starts at -1 because the loop increments offset before reading. The first read therefore
      // starts at 0, and every later increment steps past a length character; e.g. after the first
      // chunk offset is 6, data[6] gives the next length, and the next chunk starts at 7.
      var offset = -1
      while (true) {
        offset++
        val chars = data.substring(offset, offset + chunkLength).toCharArray()
        for (j in chars.indices) {
          // The key for a character mixes the block key with CHUNK_KEYS by position, so the
          // per-character key repeats every 7 characters.
          chars[j] = (chars[j].code xor (chunkKey xor CHUNK_KEYS[j % 7])).toChar()
        }
        strings[count++] = String(chars).intern()
        offset += chunkLength
        // If characters remain, the one at offset is the next chunk's length; otherwise this block
        // is finished.
        if (offset < dataLength) {
          chunkLength = data[offset].code
          continue
        }
        // Ends the loop after the second block; the first time through it falls through to switch
        // blocks.
        if (lastBlock) break
        // The second block is read as one chunk whose length, given by '/'.code, equals the whole
        // block. After it, offset reaches dataLength and the loop ends.
        data = "Q^\u0008'9BTQ^\u0008'9BTQ^\u0008'9BTQ^\u0008'9BTQ^\u0008'9BTQ^\u0008'9BTQ^\u0008'9"
        dataLength = data.length
        chunkLength = '/'.code
        chunkKey = 7
        offset = -1
        lastBlock = true
      }
      // Slots that no chunk filled stay null, and decryptString would fail on the !! for them.
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(36)
    }

    private val logger: Logger = logger<PortForwardingManagerImpl>()

    // Decodes a string of the table once and caches it.
    private fun decryptString(id: Int, seed: Int, salt: Int): String {
      // Maps the caller's id and salt to a table slot using the low 16 bits. The result must fall
      // within the 36 slots, or the array access throws.
      val slot = (id xor salt xor 0xffffd4d7.toInt()) and 0xffff
      // Decoding runs only on the first request for a slot; later calls return the cached string.
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The shift is chosen by the first encoded character before it is overwritten, so it
        // always comes from the encoded form.
        val shift = SHIFT_TABLE[chars[0].code and 0xff]
        val mixed = seed xor salt
        // The even-position key starts from the low byte of seed xor salt minus the shift, wrapped
        // into 0..255; e.g. a low byte of 10 with shift 27 gives -17, then 239.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) evenKey += 256
        // The odd-position key uses the second byte of seed xor salt in the same way.
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) oddKey += 256
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            // After decoding a character, its key is rotated right by 3 bits within 8 bits and
            // XORed with the decoded character. Each key therefore depends on every earlier
            // character of the same parity.
            evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }

  /**
   * Starts as false; both create methods refuse to run until it is true, while removal and queries
   * do not check it.
   */
  val portForwardingEnabled = Property(false)

  override fun isPortForwardingEnabled(): Boolean = portForwardingEnabled.value

  /**
   * Only this class adds to or removes from the list; others see it read-only through
   * forwardedPorts, and viewers of the list see each add and remove.
   */
  private val mutableForwardedPortsList = ViewableList<ForwardedPortImpl>()
  internal val forwardedPorts: IViewableList<ForwardedPortImpl>
    get() = mutableForwardedPortsList

  /** This `createPort` method is deprecated.
   * It preserves the previous behavior in terms of return type and exceptions.
   */
  @Deprecated("Please use tryCreatePort() method instead.")
  protected fun createPort(
    portNumber: Int,
    labels: Set<String>,
    configuration: PortConfiguration,
    presentation: PortPresentation,
  ): ForwardedPort {
    // Goes to createDirectPort whatever the configuration type, so no user confirmation is asked
    // here.
    val forwardingResult = createDirectPort(portNumber, configuration, presentation, labels)

    when (forwardingResult) {
      is PortForwardingResult.Success -> return forwardingResult.port

      is PortForwardingResult.Error -> when(forwardingResult) {
        is PortForwardingResult.PortAlreadyForwarded -> {
          // The existing port that caused the conflict is searched among frontend ports for
          // per-client reversed configurations and among backend ports otherwise. single() throws
          // if that search finds zero or several ports.
          val isPerClientPort = configuration.isPerClientReversedForwardedPort()
          val filteredPort = if (isPerClientPort)
            forwardedPorts.filterFrontendForwardedPorts(portNumber)
          else
            forwardedPorts.filterBackendForwardedPorts(portNumber)
          throw PortAlreadyForwardedException(forwardingResult.message, filteredPort.single())
        }
        else -> error(forwardingResult.message)
      }
    }
  }

  /**
   * Adds a port without asking the client. It returns the validator's error result unchanged, or
   * Success after the port is listed.
   */
  protected fun createDirectPort(
    portNumber: Int,
    configuration: PortConfiguration,
    presentation: PortPresentation,
    labels: Set<String> = setOf()
  ): PortForwardingResult {
    // Only the low 32 bits of the literal are kept; the same salt is passed to every decryptString
    // call in this method.
    val salt = 30195812984221L.toInt()
    ThreadingAssertions.assertEventDispatchThread()
    // Throws IllegalArgumentException rather than returning an error result when forwarding is
    // disabled.
    assertPortForwardingEnabled()

    val port = ForwardedPortImpl.create(portNumber, labels, configuration, presentation)

    // Validation sees a copy of the list, and a non-null result means the port is not added.
    val validationResult = ForwardedPortValidator.validatePort(forwardedPorts.toList(), port)
    if (validationResult != null) return validationResult

    // getMoniker runs while this message is built. A configuration that is neither UrlExposure nor
    // TcpForwarding therefore makes the call throw before the port is added.
    logger.info(decryptString(2102100660 - 20839, -2102100660 - -25617, salt) + portNumber +
                decryptString(2102100660 - 20850, 2102100660 - 25578, salt) + port.configuration::class.java.simpleName +
                decryptString(2102100660 - 20849, 2102100660 - 18899, salt) + configuration.getMoniker() +
                decryptString(2102100660 - 20852, 2102100660 - 23174, salt) + labels)
    mutableForwardedPortsList.add(port)
    logger.info(decryptString(2102100660 - 20851, 2102100660 - 16642, salt) + portNumber)

    return PortForwardingResult.Success(port)
  }

  /**
   * Same checks as createDirectPort, but the call suspends to ask the controlling client before
   * the port is added.
   */
  protected suspend fun createReversePort(
    portNumber: Int,
    configuration: PortConfiguration,
    presentation: PortPresentation,
    labels: Set<String> = setOf()
  ): PortForwardingResult {
    ThreadingAssertions.assertEventDispatchThread()
    assertPortForwardingEnabled()

    val port = ForwardedPortImpl.create(portNumber, labels, configuration, presentation)

    val validationResult = ForwardedPortValidator.validatePort(forwardedPorts.toList(), port)
    if (validationResult != null) return validationResult

    // Validation runs before the question, so an invalid port never reaches the client; a negative
    // answer leaves the list unchanged.
    if (!isForwardingConfirmed(portNumber)) {
      return PortForwardingResult.DeclinedByUsers(portNumber)
    }

    mutableForwardedPortsList.add(port)
    logger.info(decryptString(681039720 + 30146, 681039720 + 21152, 133254974249456L.toInt()) + portNumber)

    return PortForwardingResult.Success(port)
  }

  @RequiresEdt
  override fun removePort(port: ForwardedPort): Boolean {
    val salt = 41019922373336L.toInt()
    logger.info(decryptString(1310306790 - (-23608).toChar().code, 1310306790 - (-22207).toChar().code, salt) + port.targetPortNumber)
    // A port that is not listed is left untouched and reported as false. The debug text is built
    // only when debug logging is on.
    if(!mutableForwardedPortsList.contains(port)) {
      if(logger.isDebugEnabled) {
        logger.debug(decryptString(1310306790 - (-23607).toChar().code, 1310306790 - (-31648).toChar().code, salt) + port.targetPortNumber +
                     decryptString(1310306790 - (-23606).toChar().code, -1310306790 - -17213, salt), null)
      }
      return false
    }

    (port as ForwardedPortImpl).valid = false
    // The port has just been marked invalid, so holders of the removed object can tell it is no
    // longer forwarded; the result is the list's own remove outcome.
    return mutableForwardedPortsList.remove(port)
  }

  @RequiresEdt
  override fun getPorts(label: String): List<ForwardedPort> {
    // Returns a new list of the ports whose label set contains the exact label; it is empty when
    // none match.
    return forwardedPorts.filter { it.labels.contains(label) }
  }

  @RequiresEdt
  override fun getPorts(): List<ForwardedPort> {
    // Returns a copy, so later adds and removes do not change the returned list.
    return forwardedPorts.toList()
  }

  @Deprecated("""Please use getPorts() method instead or consider using methods from one of the dedicated interfaces: [GlobalPortForwardingManager] or [PerClientPortForwardingManager].""")
  @RequiresEdt
  override fun getPorts(hostPortNumber: Int): List<ForwardedPort> {
    // Only DIRECT-direction ports whose target port number equals hostPortNumber are returned.
    return forwardedPorts.filterForwardedPortsByTargetPortNumber(PortDirectionType.DIRECT, hostPortNumber)
  }

  /**
   * require throws IllegalArgumentException with the decoded message when forwarding is disabled.
   */
  private fun assertPortForwardingEnabled() = require(isPortForwardingEnabled()) {
    decryptString(-1248310680 - 21716, 1248310680 + 23666, 69699977617750L.toInt())
  }

  /**
   * Gives the exposed URL for URL exposure and the forwarding type for TCP forwarding; any other
   * configuration throws IllegalStateException.
   */
  private fun PortConfiguration.getMoniker() = when (this) {
    is PortConfiguration.UrlExposure -> exposedUrl
    is PortConfiguration.TcpForwarding -> type.toString()
    else -> error(decryptString(1676123160 + (-32594).toChar().code, -1676123160 + -(-26385).toChar().code, 70543161673735L.toInt()) + javaClass)
  }

  /**
   * Checks the target port range first, then applies the rules of the first branch that matches
   * the configuration kind and the isPerClient flag.
   */
  private fun checkPort(port: ForwardedPort, isPerClient: Boolean) {
    val salt = 50196586501463L.toInt()
    check(port.targetPortNumber in PortForwardingConfiguration.validPortsRange) {
      decryptString(-1303753290 - -29665, -1303753290 - -22615, salt) + port.targetPortNumber +
      decryptString(-1303753290 - -29666, -1303753290 - -(-30132).toChar().code, salt)
    }

    val config = port.configuration
    // Global ports are only checked for conflicts when isPerClient is false. The per-client TCP
    // kinds also check their preferred port number, and only when isPerClient is true.
    if (config.isGlobalForwardedPort() && !isPerClient) {
      assertPortNotForwarded(port.targetPortNumber)
    }
    else if (config is PerClientTcpForwardingConfigurationImpl && isPerClient) {
      assertPortNumber(config.attributes.preferredPortNumber)
      assertPortNotForwarded(port.targetPortNumber)
    }
    else if (config is PerClientTcpReversedForwardingConfigurationImpl && isPerClient) {
      assertPortNumber(config.attributes.preferredPortNumber)
      assertPortNotForwarded(port.targetPortNumber)
    }
    else if (!config.isExposedPort()) {
      error(decryptString(-1303753290 - -29667, 1303753290 - 31154, salt) + config::class.java.name)
    }
  }

  /**
   * Throws IllegalStateException if the number is outside validPortsRange; the message names only
   * the number.
   */
  private fun assertPortNumber(portNumber: Int) = check(portNumber in PortForwardingConfiguration.validPortsRange) {
    decryptString(646306170 - (-12918).toChar().code, 646306170 - (-27325).toChar().code, 9860598652733L.toInt()) + portNumber
  }

  /**
   * Same range check as assertPortNumber, but the message also includes the valid range.
   */
  private fun assertPortNumberInRange(portNumber: Int) = check(portNumber in PortForwardingConfiguration.validPortsRange) {
    val salt = 115354372147592L.toInt()
    decryptString(-140507040 - 11036, -140507040 - 27964, salt) + PortForwardingConfiguration.validPortsRange +
    decryptString(-140507040 - 11037, -140507040 - 5361, salt) + portNumber
  }

  /**
   * Conflicts are looked up only among backend-forwarded ports with this number. The first match
   * is attached to the exception.
   */
  private fun assertPortNotForwarded(portNumber: Int) {
    val salt = 116669608224070L.toInt()
    val filteredPorts = forwardedPorts.filterBackendForwardedPorts(portNumber)
    if (filteredPorts.isNotEmpty()) {
      throw PortAlreadyForwardedException(decryptString(-1116585330 - 4354, -1116585330 - 9275, salt) + portNumber +
                                          decryptString(-1116585330 - 4351, -1116585330 - 10860, salt), filteredPorts.first())
    }
  }

  /**
   * Needs a controller session; without one, check throws IllegalStateException instead of
   * returning false.
   */
  private suspend fun isForwardingConfirmed(portNumber: Int): Boolean {
    val salt = 38734190326759L.toInt()
    val clientSession = getControllerSessionOrNull(application)

    check(clientSession != null) {
      decryptString(2119664040 + (-6777).toChar().code, 2119664040 + (-5999).toChar().code, salt) + portNumber
    }

    val model = clientSession.getProtocol().portForwardingModel
    // Sends the port number over the client protocol and suspends until the client returns its yes
    // or no answer.
    val isPortForwardingConfirmed = model.askReverseForwardingConfirmation.startSuspending(portNumber)
    logger.info(decryptString(2119664040 + (-6808).toChar().code, 2119664040 + (-28430).toChar().code, salt) + portNumber +
                decryptString(2119664040 + (-6807).toChar().code, -2119664040 + -(-5369).toChar().code, salt) + isPortForwardingConfirmed)

    return isPortForwardingConfirmed
  }

}
