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

internal abstract class PortForwardingManagerImpl : LifetimedService(), PortForwardingManager {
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

    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    init {
      // Splits the two length-prefixed data blocks into the encoded string table.
      val strings = arrayOfNulls<String>(36)
      var count = 0
      var data = ""
      var dataLength = data.length
      var chunkLength = 6
      var chunkKey = 51
      var lastBlock = false
      var offset = -1
      while (true) {
        offset++
        val chars = data.substring(offset, offset + chunkLength).toCharArray()
        for (j in chars.indices) {
          chars[j] = (chars[j].code xor (chunkKey xor CHUNK_KEYS[j % 7])).toChar()
        }
        strings[count++] = String(chars).intern()
        offset += chunkLength
        if (offset < dataLength) {
          chunkLength = data[offset].code
          continue
        }
        if (lastBlock) break
        data = ""
        dataLength = data.length
        chunkLength = '/'.code
        chunkKey = 7
        offset = -1
        lastBlock = true
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(36)
    }

    private val logger: Logger = logger<PortForwardingManagerImpl>()

    // Decodes a string of the table once and caches it.
    private fun decryptString(id: Int, seed: Int, salt: Int): String {
      val slot = (id xor salt xor 0xffffd4d7.toInt()) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        val shift = SHIFT_TABLE[chars[0].code and 0xff]
        val mixed = seed xor salt
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) oddKey += 256
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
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

  val portForwardingEnabled = Property(false)

  override fun isPortForwardingEnabled(): Boolean = portForwardingEnabled.value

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
    val forwardingResult = createDirectPort(portNumber, configuration, presentation, labels)

    when (forwardingResult) {
      is PortForwardingResult.Success -> return forwardingResult.port

      is PortForwardingResult.Error -> when(forwardingResult) {
        is PortForwardingResult.PortAlreadyForwarded -> {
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

  protected fun createDirectPort(
    portNumber: Int,
    configuration: PortConfiguration,
    presentation: PortPresentation,
    labels: Set<String> = setOf()
  ): PortForwardingResult {
    val salt = 30195812984221L.toInt()
    ThreadingAssertions.assertEventDispatchThread()
    assertPortForwardingEnabled()

    val port = ForwardedPortImpl.create(portNumber, labels, configuration, presentation)

    val validationResult = ForwardedPortValidator.validatePort(forwardedPorts.toList(), port)
    if (validationResult != null) return validationResult

    logger.info(decryptString(2102100660 - 20839, -2102100660 - -25617, salt) + portNumber +
                decryptString(2102100660 - 20850, 2102100660 - 25578, salt) + port.configuration::class.java.simpleName +
                decryptString(2102100660 - 20849, 2102100660 - 18899, salt) + configuration.getMoniker() +
                decryptString(2102100660 - 20852, 2102100660 - 23174, salt) + labels)
    mutableForwardedPortsList.add(port)
    logger.info(decryptString(2102100660 - 20851, 2102100660 - 16642, salt) + portNumber)

    return PortForwardingResult.Success(port)
  }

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
    val contains = mutableForwardedPortsList.contains(port)
    if(!contains) {
      if(logger.isDebugEnabled) {
        logger.debug(decryptString(1310306790 - (-23607).toChar().code, 1310306790 - (-31648).toChar().code, salt) + port.targetPortNumber +
                     decryptString(1310306790 - (-23606).toChar().code, -1310306790 - -17213, salt), null)
      }
      return false
    }

    (port as ForwardedPortImpl).valid = false
    return mutableForwardedPortsList.remove(port)
  }

  @RequiresEdt
  override fun getPorts(label: String): List<ForwardedPort> {
    return forwardedPorts.filter { it.labels.contains(label) }
  }

  @RequiresEdt
  override fun getPorts(): List<ForwardedPort> {
    return forwardedPorts.toList()
  }

  @Deprecated("""Please use getPorts() method instead or consider using methods from one of the dedicated interfaces: [GlobalPortForwardingManager] or [PerClientPortForwardingManager].""")
  @RequiresEdt
  override fun getPorts(hostPortNumber: Int): List<ForwardedPort> {
    return forwardedPorts.filterForwardedPortsByTargetPortNumber(PortDirectionType.DIRECT, hostPortNumber)
  }

  private fun assertPortForwardingEnabled() = require(isPortForwardingEnabled()) {
    decryptString(-1248310680 - 21716, 1248310680 + 23666, 69699977617750L.toInt())
  }

  private fun PortConfiguration.getMoniker() = when (this) {
    is PortConfiguration.UrlExposure -> exposedUrl
    is PortConfiguration.TcpForwarding -> type.toString()
    else -> error(decryptString(1676123160 + (-32594).toChar().code, -1676123160 + -(-26385).toChar().code, 70543161673735L.toInt()) + javaClass)
  }

  private fun checkPort(port: ForwardedPort, isPerClient: Boolean) {
    val salt = 50196586501463L.toInt()
    check(port.targetPortNumber in PortForwardingConfiguration.validPortsRange) {
      decryptString(-1303753290 - -29665, -1303753290 - -22615, salt) + port.targetPortNumber +
      decryptString(-1303753290 - -29666, -1303753290 - -(-30132).toChar().code, salt)
    }

    val config = port.configuration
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

  private fun assertPortNumber(portNumber: Int) = check(portNumber in PortForwardingConfiguration.validPortsRange) {
    decryptString(646306170 - (-12918).toChar().code, 646306170 - (-27325).toChar().code, 9860598652733L.toInt()) + portNumber
  }

  private fun assertPortNumberInRange(portNumber: Int) = check(portNumber in PortForwardingConfiguration.validPortsRange) {
    val salt = 115354372147592L.toInt()
    decryptString(-140507040 - 11036, -140507040 - 27964, salt) + PortForwardingConfiguration.validPortsRange +
    decryptString(-140507040 - 11037, -140507040 - 5361, salt) + portNumber
  }

  private fun assertPortNotForwarded(portNumber: Int) {
    val salt = 116669608224070L.toInt()
    val filteredPorts = forwardedPorts.filterBackendForwardedPorts(portNumber)
    if (filteredPorts.isNotEmpty()) {
      throw PortAlreadyForwardedException(decryptString(-1116585330 - 4354, -1116585330 - 9275, salt) + portNumber +
                                          decryptString(-1116585330 - 4351, -1116585330 - 10860, salt), filteredPorts.first())
    }
  }

  private suspend fun isForwardingConfirmed(portNumber: Int): Boolean {
    val salt = 38734190326759L.toInt()
    val clientSession = getControllerSessionOrNull(application)

    check(clientSession != null) {
      decryptString(2119664040 + (-6777).toChar().code, 2119664040 + (-5999).toChar().code, salt) + portNumber
    }

    val model = clientSession.getProtocol().portForwardingModel
    val isPortForwardingConfirmed = model.askReverseForwardingConfirmation.startSuspending(portNumber)
    logger.info(decryptString(2119664040 + (-6808).toChar().code, 2119664040 + (-28430).toChar().code, salt) + portNumber +
                decryptString(2119664040 + (-6807).toChar().code, -2119664040 + -(-5369).toChar().code, salt) + isPortForwardingConfirmed)

    return isPortForwardingConfirmed
  }

}
