// Stand-in for the generated UI automation models (com.jetbrains.ide.model.uiautomation): the control
// tree the client shows, each control with reactive properties.
package com.jetbrains.ide.model.uiautomation

abstract class BeControl
