// Stand-in for the generated lux model (com.jetbrains.rd.ide.model): a part of a lux window that the client
// shows as a local control.
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.uiautomation.BeControl

class LxLocalBeControl(val control: BeControl)
