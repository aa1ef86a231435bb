package ae.mimeren.ivi.ui.vm
